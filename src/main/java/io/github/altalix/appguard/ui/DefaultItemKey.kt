/*
 * A function object that returns null for any item it is given.
 */
package io.github.altalix.appguard.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
