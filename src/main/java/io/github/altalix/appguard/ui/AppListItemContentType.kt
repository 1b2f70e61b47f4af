/*
 * Turns a per-app content-type function into an index-based (Int) -> Any? lookup over items.
 */
package io.github.altalix.appguard.ui

import io.github.altalix.appguard.apps.InstalledApp

internal class AppListItemContentType(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
