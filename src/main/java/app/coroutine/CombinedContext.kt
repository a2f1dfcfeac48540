/*
 * Implements a coroutine context as a persistent linked list: each node holds one element and a
 * left context, which is either another node or a single element. Lookup, removal, equality and
 * size walk the left chain in loops. fold recurses from the oldest element to the newest, and
 * combine and toString are built on it.
 */
package app.coroutine

import fold.ElementFoldFunction
import java.io.Serializable

internal class CombinedContext(
    val left: CoroutineContext,
    val element: CoroutineContextElement
) : CoroutineContext, Serializable {

    /**
     * The newest element is checked first, so when keys repeat the element added last wins. The
     * loop avoids recursion on long chains.
     */
    override fun get(key: ElementKey): CoroutineContextElement? {
        var context = this
        while (true) {
            val existing = context.element[key]
            if (existing != null) return existing
            val next = context.left
            if (next is CombinedContext) context = next else return next[key]
        }
    }

    /**
     * Adds the elements of context, newest last; an element whose key is already here replaces
     * the old one. The empty context changes nothing.
     */
    override fun combine(context: CoroutineContext): CoroutineContext {
        return if (context === EmptyCoroutineContext.INSTANCE) this else context.fold(this, ElementFoldFunction(3)) as CoroutineContext
    }

    override fun fold(initial: Any?, operation: Function2<Any?, Any?, Any?>): Any? {
        return operation(left.fold(initial, operation), element)
    }

    /**
     * When only the element remains, removal returns it alone. When the key is absent, this same
     * node is returned, so an unchanged context keeps its identity.
     */
    override fun remove(key: ElementKey): CoroutineContext {
        val existing = element[key]
        val left = left
        if (existing != null) return left
        val reduced = left.remove(key)
        if (reduced === left) return this
        if (reduced === EmptyCoroutineContext.INSTANCE) return element
        return CombinedContext(reduced, element)
    }

    override fun equals(other: Any?): Boolean {
        // Two contexts are equal when their sizes match and every element of this one is found in
        // the other, regardless of order.
        if (this !== other) return if (other is CombinedContext && other.size() == size()) {
            contains(other)
        } else {
            false
        }
        return true
    }

    override fun hashCode(): Int {
        return left.hashCode() + element.hashCode()
    }

    private fun contains(element: CoroutineContextElement): Boolean {
        return get(element.key) == element
    }

    // True when every element of this context is also found in [combinedContext].
    private fun contains(combinedContext: CombinedContext): Boolean {
        var context = this
        while (true) {
            if (!combinedContext.contains(context.element)) return false
            val next = context.left
            if (next !is CombinedContext) return combinedContext.contains(next as CoroutineContextElement)
            context = next
        }
    }

    private fun size(): Int {
        var context = this
        // The count starts at 2 because this node's element and a non-node left both count.
        // Example: a chain of two nodes gives 3.
        var size = 2
        while (true) {
            val next = context.left
            context = next as? CombinedContext ?: return size
            size++
        }
    }

    override fun toString(): String = "[" + fold(
        initial = "",
        operation = { acc, item -> if (acc == "") item.toString() else "$acc, $item" }
    ) + "]"
}
