package io.github.altalix.appguard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once, when this object is first used, and shared by every caller. So these
 * lambdas must capture no state, and editing a label changes it everywhere it is used.
 */
internal object ComposableSingletonsSettingsScreenKt {
  /**
   * The RowScope receiver fits row-based content slots such as Material3 Button content.
   */
  internal val `lambda$283776551`: @Composable RowScope.() -> Unit = { Text("Reset defaults to Allow") }

  internal val `lambda$-932418470`: @Composable RowScope.() -> Unit = { Text("Apply retention now") }

  internal val `lambda$1695595485`: @Composable RowScope.() -> Unit = { Text("Export") }

  internal val `lambda$1827759252`: @Composable RowScope.() -> Unit = { Text("Import") }

  internal val `lambda$1268325756`: @Composable RowScope.() -> Unit = { Text("Disable all policies") }

  internal val `lambda$1400489523`: @Composable RowScope.() -> Unit = { Text("Clean uninstalled") }

  /**
   * The LazyItemScope receiver makes this usable only as a lazy list item.
   */
  internal val `lambda$1597752714`: @Composable LazyItemScope.() -> Unit = { AboutPanel() }

  /**
   * No receiver, so this fits plain slots such as a dialog title or text.
   */
  internal val `lambda$84099292`: @Composable () -> Unit = { Text("Disable all policies?") }

  internal val `lambda$1685265339`: @Composable () -> Unit = { Text("Every app policy is switched off. Settings are kept so you can re-enable them individually.") }

  internal val `lambda$1810350403`: @Composable RowScope.() -> Unit = { Text("Disable all") }

  internal val `lambda$717715201`: @Composable RowScope.() -> Unit = { Text("Cancel") }

  internal val `lambda$-1072042101`: @Composable () -> Unit = { Text("Restore backup?") }

  internal val `lambda$-329554446`: @Composable RowScope.() -> Unit = { Text("Restore") }

  internal val `lambda$-1019385936`: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
