package io.github.altalix.appguard.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.ThemeMode
import kotlinx.coroutines.CoroutineScope

/** Snackbar host of the Settings screen. */
@Composable
fun SettingsSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

/** Content of the Settings list. */
fun LazyListScope.settingsItems(
    app: AppGuardApp,
    config: State<ConfigState>,
    settings: GlobalSettings,
    context: Context,
    importDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    exportManifest: ManagedActivityResultLauncher<String, Uri?>,
    exportDocument: ManagedActivityResultLauncher<String, Uri?>,
    appVersion: String,
    rootSession: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    aboutState: State<Boolean>,
) {
    // Each section is its own lazy item, and the order of these calls is the on-screen order.
    item {
        SectionCard("Appearance", icon = Icons.Filled.Create) {
            // List order sets the left-to-right segment order; the one whose mode equals the
            // stored theme is shown selected.
            val themes = listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")
            SingleChoiceSegmentedButtonRow {
                // The index and count let itemShape round only the outer ends of the first and
                // last segments, so the row reads as one joined control.
                themes.forEachIndexed { i, (mode, label) ->
                    SegmentedButton(
                        selected = config.value.ui.theme == mode,
                        onClick = { app.policies.updateUi { it.withTheme(mode) } },
                        shape = SegmentedButtonDefaults.itemShape(index = i, count = themes.size),
                        label = { Text(label) },
                    )
                }
            }
            // Dynamic color is only offered on Android 12+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The gap sits inside the version check, so older devices get no stray space under
                // the theme row.
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the text column all the leftover width, pushing the switch
                    // to the trailing edge.
                    Column(Modifier.weight(1f)) {
                        Text("Dynamic color")
                        Text(
                            "Use colors from your wallpaper.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Checked state is read from config rather than held locally, so the switch
                    // only moves once updateUi has stored the new value.
                    Switch(
                        checked = config.value.ui.dynamicColor,
                        onCheckedChange = { app.policies.updateUi { ui -> ui.copy(dynamicColor = it) } },
                    )
                }
            }
        }
    }

    item { generalSection(settings, app) }

    item { importExportSection(settings, app, context, importDocument) }

    item { policySection(settings, app, scope) }

    item { backupSection(exportManifest, exportDocument, appVersion) }

    item { clearDataSection(scope, app, rootSession, snackbar) }

    item { aboutSection(aboutState) }

    item {
        Spacer(Modifier.height(12.dp))
    }
}
