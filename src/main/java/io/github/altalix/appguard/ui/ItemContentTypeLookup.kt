/*
 * Adapts a per-item content-type function into a lookup by list index, so index i yields
 * contentType(items[i]).
 */
package io.github.altalix.appguard.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
