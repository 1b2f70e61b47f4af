package io.github.altalix.appguard.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AuditLevel
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.ThemeMode
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(app: AppGuardApp, onBack: () -> Unit) {
    // Until the repository emits, the controls show the GlobalSettings() defaults, so the first
    // frame can differ from stored values.
    val settings by app.repository.settings.collectAsStateWithLifecycle(initialValue = GlobalSettings())
    val context = LocalContext.current

    // Requested when the user switches notifications on; enables them once granted.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) app.scope.launch { app.repository.updateSettings { it.copy(notifyRestricted = true) } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        contentWindowInsets = NoCutoutInsets,
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("Appearance", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 4.dp)) }
            item {
                // A themeMode missing from this list leaves no button selected.
                val options = listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")
                SingleChoiceSegmentedButtonRow {
                    // itemShape(index, size) rounds only the outer ends, so index must follow the
                    // list order. For three options, 0 and 2 get rounded ends.
                    options.forEachIndexed { index, (mode, label) ->
                        SegmentedButton(
                            selected = settings.themeMode == mode,
                            onClick = { app.scope.launch { app.repository.updateSettings { it.copy(themeMode = mode) } } },
                            shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        ) { Text(label) }
                    }
                }
                Text(
                    "System follows the device's light or dark setting. Dynamic color, where your device supports it, still applies across all modes.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            item { Text("Privacy Activity", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) }
            item {
                // The list order is the display order. Selection compares against
                // settings.auditLevel, so a level left out of the list shows no button selected.
                val options = listOf(AuditLevel.OFF to "Off", AuditLevel.ACTIONS to "Modifications", AuditLevel.VERBOSE to "Everything")
                SingleChoiceSegmentedButtonRow {
                    options.forEachIndexed { index, (level, label) ->
                        SegmentedButton(
                            selected = settings.auditLevel == level,
                            onClick = { app.scope.launch { app.repository.updateSettings { it.copy(auditLevel = level) } } },
                            shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        ) { Text(label) }
                    }
                }
                // This when is used as a value, so every AuditLevel needs a branch here as well as
                // an entry in the options list above.
                Text(
                    when (settings.auditLevel) {
                        AuditLevel.OFF -> "No privacy events are recorded."
                        AuditLevel.ACTIONS -> "Records calls where a policy restricted or simulated a result."
                        AuditLevel.VERBOSE -> "Also records calls that were only observed and passed through."
                    },
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Redact sensitive values")
                        Text(
                            "Hides synthetic identifiers and coordinates in event details. Clipboard contents and real identifiers are never logged either way.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Inside copy, `it` is the stored settings, not the Switch's new value, so
                    // each change flips whatever the repository holds when the update runs; two
                    // quick taps flip it twice.
                    Switch(
                        checked = settings.redactSensitive,
                        onCheckedChange = { app.scope.launch { app.repository.updateSettings { it.copy(redactSensitive = it.redactSensitive.not()) } } },
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Access notifications")
                        Text(
                            "Post a notification when a restricted access is blocked.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Turning the switch on only stores true once notification permission is held.
                    // Otherwise it asks, and the launcher callback above stores true if granted. A
                    // denial leaves the setting off, and turning it off never prompts.
                    Switch(
                        checked = settings.notifyRestricted,
                        onCheckedChange = { enable ->
                            if (enable.not()) {
                                app.scope.launch { app.repository.updateSettings { it.copy(notifyRestricted = false) } }
                            } else if (hasNotificationPermission(context)) {
                                app.scope.launch { app.repository.updateSettings { it.copy(notifyRestricted = true) } }
                            } else {
                                // Nothing is written here; the switch stays off until the
                                // permission result arrives.
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        },
                    )
                }
            }
        }
    }
}
