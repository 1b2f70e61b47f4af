/*
 * Holds fixed text and icon content as composable lambda values, each ready to pass straight into
 * a slot parameter, such as a text field's placeholder or icon, or a button's content.
 */
package io.github.altalix.appguard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "Search by name or package")
}

/**
 * A null contentDescription makes accessibility services treat the icon as decorative and skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
}

/**
 * This icon is described, so screen readers announce the clear action.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Clear, contentDescription = "Clear search")
}

internal val selectLabel: @Composable () -> Unit = {
    Text(text = "Select")
}

/**
 * The RowScope receiver matches the type of the Material 3 button content slot, so these labels
 * fit it directly.
 */
internal val enableButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Enable")
}

internal val disableButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Disable")
}

internal val templateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Template…")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}
