package app.task

import kotlinx.coroutines.CoroutineScope

// The block delayLoop runs on each pass: a suspend function on the loop's CoroutineScope.
typealias SuspendBlock = suspend CoroutineScope.() -> Unit
