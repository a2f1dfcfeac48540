package app.foreground

import app.task.SuspendBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits delayMillis, then runs block on the main dispatcher, over and over until cancelled.
internal suspend fun CoroutineScope.delayLoop(delayMillis: Long, block: SuspendBlock) {
    // Zero or negative runs block back to back with no wait; Long.MAX_VALUE suspends until
    // cancellation, so block never runs.
    while (true) {
        if (delayMillis > 0L) {
            if (delayMillis < Long.MAX_VALUE) {
                delay(delayMillis)
            } else {
                awaitCancellation()
            }
        }
        withContext(Dispatchers.Main, block)
    }
}
