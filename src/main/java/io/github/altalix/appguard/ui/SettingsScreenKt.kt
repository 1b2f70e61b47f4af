package io.github.altalix.appguard.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.altalix.appguard.AppGuardApp
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Settings screen: backup and restore, recovery notes with housekeeping, and compatibility
 * diagnostics. Export, import and housekeeping report their results through the one snackbar host.
 */
@Composable fun SettingsScreen(app: AppGuardApp) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var showLicenses by remember {
        mutableStateOf(false)
    }
    // The State object is passed down rather than its value, so reads happen inside
    // compatibilityDiagnostics.
    val diagnostics = app.container.diagnostics.collectAsState()
    // Date stamp used in the suggested backup file name.
    val stamp = remember { LocalDate.now().toString() }
    // A null uri means the picker was dismissed, so nothing is written. The export coroutine
    // belongs to this composition's scope and is cancelled if the screen leaves composition.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) scope.launch { exportBackup(app, uri, snackbarHostState) }
    }
    // Files typed application/octet-stream are offered as well as JSON, so a backup saved without
    // a JSON type can still be picked.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch { importBackup(app, uri, snackbarHostState) }
    }

    // consumeWindowInsets only marks the scaffold padding as consumed for descendants; it adds no
    // padding itself.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { contentPadding ->
        LazyColumn(
            modifier = Modifier.padding(16.dp).consumeWindowInsets(contentPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                SectionCard(
                    icon = Icons.Filled.Share,
                    title = "Backup & restore",
                    subtitle = "Export or import the complete configuration: policies, templates and settings."
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = { exportLauncher.launch("appguard-backup-$stamp.json") }
                        ) { Text("Backup…") }
                        OutlinedButton(
                            onClick = {
                                importLauncher.launch(arrayOf("application/json", "application/octet-stream"))
                            }
                        ) { Text("Restore…") }
                    }
                }
            }

            item {
                SectionCard(
                    icon = Icons.Filled.Build,
                    title = "Recovery & housekeeping"
                ) {
                    Bullet(
                        "Turning a policy off makes the app's hooks pass " +
                            "everything through within a few seconds; restart the app for a clean state."
                    )
                    Bullet(
                        "If AppGuard itself cannot be opened, disable the module in the LSPosed/Vector " +
                            "manager: apps return to normal on their next start."
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = { showLicenses = true }
                        ) { Text("Third-party licenses") }
                        OutlinedButton(
                            onClick = { scope.launch { runHousekeeping(app, snackbarHostState) } }
                        ) { Text("Reset temporary data") }
                    }
                }
            }

            item {
                SectionCard(
                    icon = Icons.Filled.Info,
                    title = "Compatibility diagnostics"
                ) { compatibilityDiagnostics(state = diagnostics) }
            }
        }
    }
}
