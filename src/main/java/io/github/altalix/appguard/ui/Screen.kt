/*
 * A when over Screen can be exhaustive because the interface is sealed; only Policy carries a
 * value, its package name.
 */
package io.github.altalix.appguard.ui

/** Navigation destinations. */
sealed interface Screen {
    data object Home : Screen
    data object Apps : Screen
    data object Audit : Screen
    data object Settings : Screen
    data class Policy(val packageName: String) : Screen
}
