/*
 * Adapts a per-item key function into a lookup by list index, so index i yields key(items[i]).
 */
package io.github.altalix.appguard.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
