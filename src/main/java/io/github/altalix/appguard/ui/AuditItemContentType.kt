/*
 * Maps a list index to the content type of the item there.
 */
package io.github.altalix.appguard.ui

class AuditItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items fails on the list lookup.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
