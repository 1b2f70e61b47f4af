package io.github.altalix.appguard.ui

/** Lazy list key for the item at an index. */
class AuditItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key is taken from the element, not the index, so it stays with the item when rows shift.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
