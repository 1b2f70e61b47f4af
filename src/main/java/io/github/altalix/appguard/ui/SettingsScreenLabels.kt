package io.github.altalix.appguard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once, when this object is first used, and shared by every caller. So these
 * lambdas must capture no state, and editing a label changes it everywhere it is used.
 */
internal object SettingsScreenLabels {
  /**
   * The RowScope receiver fits row-based content slots such as Material3 Button content.
   */
  internal val resetDefaultsLabel: @Composable RowScope.() -> Unit = { Text("Reset defaults to Allow") }

  internal val applyRetentionLabel: @Composable RowScope.() -> Unit = { Text("Apply retention now") }

  internal val exportLabel: @Composable RowScope.() -> Unit = { Text("Export") }

  internal val importLabel: @Composable RowScope.() -> Unit = { Text("Import") }

  internal val disableAllPoliciesLabel: @Composable RowScope.() -> Unit = { Text("Disable all policies") }

  internal val cleanUninstalledLabel: @Composable RowScope.() -> Unit = { Text("Clean uninstalled") }

  /**
   * The LazyItemScope receiver makes this usable only as a lazy list item.
   */
  internal val aboutItem: @Composable LazyItemScope.() -> Unit = { AboutPanel() }

  /**
   * No receiver, so this fits plain slots such as a dialog title or text.
   */
  internal val disableAllTitle: @Composable () -> Unit = { Text("Disable all policies?") }

  internal val disableAllText: @Composable () -> Unit = { Text("Every app policy is switched off. Settings are kept so you can re-enable them individually.") }

  internal val disableAllLabel: @Composable RowScope.() -> Unit = { Text("Disable all") }

  internal val disableAllCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

  internal val restoreTitle: @Composable () -> Unit = { Text("Restore backup?") }

  internal val restoreLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

  internal val restoreCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
