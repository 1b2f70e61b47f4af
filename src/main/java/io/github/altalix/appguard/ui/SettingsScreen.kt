package io.github.altalix.appguard.ui

import android.Manifest
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContactPhone
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.SettingsRemote
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.github.altalix.appguard.policy.ConfigState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

@Composable
@Suppress("LongMethod")
fun SettingsScreen(modifier: Modifier) {
    val app = appGuard()
    val context = LocalContext.current
    val configState by app.policies.state.collectAsStateWithLifecycle()
    val publishStatus by app.policies.publishStatus.collectAsStateWithLifecycle()
    val settings = configState.global
    // Remembered so queued snackbars survive recomposition. Every launcher callback shows its
    // result here.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(false) }
    // A parsed config awaiting the user's confirmation, plus the safety warnings shown for the
    // rules about to be replaced. Set when a restore file is picked; the config is cleared on confirm or cancel.
    var pendingConfig by remember { mutableStateOf<ConfigState?>(null) }
    var pendingWarnings by remember { mutableStateOf<List<String>>(emptyList()) }
    // One capture per composition (stable across recompositions); users pick a custom name in the picker.
    val backupFileName = remember { SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) }

    val backupLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                // Persist the *sanitized* view: backup must not carry the never-exported device Arm-PIN.
                val export = configState.settingsState().copy(armPin = null).serialize()
                runCatching {
                    // A null stream from the resolver is turned into an exception, so it reaches
                    // onFailure like any other write error.
                    context.contentResolver.openOutputStream(uri)?.use { it.write(export.toByteArray()) }
                        ?: error("Unable to open backup file")
                }.onSuccess {
                    // verifyBackup checks the same string that was written. A false result still
                    // reports the save, with a note.
                    snackbar.showSnackbar(if (RulesConfig.verifyBackup(export)) "Backup saved" else "Backup saved (verification failed)")
                }.onFailure { snackbar.showSnackbar("Backup failed") }
            }
        }
    // Optional: a denied prompt is non-fatal but surfaces a snackbar explaining how to re-enable.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            app.policies.updateGlobal { it.copy(notificationsEnabled = true) }
        } else {
            scope.launch { snackbar.showSnackbar("Notifications disabled. Enable them in system settings.") }
        }
    }
    // Parse + collect warnings, then ask for confirmation — nothing is written until the user confirms.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // A failed open, a null stream and a read exception all end as text == null and report
            // "Restore failed".
            val text = runCatching {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
            if (text == null) {
                snackbar.showSnackbar("Restore failed")
                return@launch
            }
            // A parse failure clears both pending fields, so no earlier restore dialog can
            // reappear with stale data.
            runCatching { ConfigState.parse(text) }
                .onSuccess { parsed ->
                    pendingWarnings = SafetyRules.warnings(parsed)
                    // An empty rule set raises no safety warnings, so it is marked explicitly.
                    pendingConfig = if (parsed.apps.isEmpty()) parsed.copy(confirmedEmpty = true) else parsed
                }.onFailure {
                    pendingConfig = null
                    pendingWarnings = emptyList()
                    snackbar.showSnackbar("Not a valid AppGuard backup")
                }
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbar) {
            Snackbar(it, containerColor = MaterialTheme.colorScheme.surfaceContainer, contentColor = MaterialTheme.colorScheme.onSurface)
        } },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(vertical = 12.dp),
        ) {
            item {
                ProtectionStatus(
                    { openUsageAccessSettings(context) },
                    { requestBatteryOptimizationExemption(context) },
                )
            }

            item {
                SectionHeader("Commands")
                // Trusted contacts can be reached only while remote control is enabled. Otherwise
                // an explanatory tile stands in for the link.
                if (settings.remoteEnabled) {
                    NavItem("Trusted contacts", "Set who may command this phone, and when", Icons.Rounded.ContactPhone) {
                        app.nav.navigate(Route.TrustedContacts)
                    }
                } else {
                    InfoTile("Security", "Trusted contacts",
                        text = "Remote and SMS commands are turned off. Enable \"Remote control\" below to manage trusted contacts.",
                        icon = Icons.Rounded.ContactPhone,
                    )
                }
            }

            item {
                SectionHeader("Notifications")
                NavItem("Per-app notifications", "Choose what each app can show you as an alert", Icons.Rounded.Notifications) {
                    app.nav.navigate(Route.NotificationPolicy)
                }
            }

            item {
                SectionHeader("Security")
                FormField("Remote control", "Lock / unlock / lockdown this phone from trusted contacts", Icons.Rounded.SettingsRemote) {
                    // Turning remote control off always revokes the recovery grant. Turning it on
                    // from off with no grant keeps the stored grant value and skips the republish.
                    // Every other transition clears the grant and then flushes and republishes.
                    Switch(checked = settings.remoteEnabled, onCheckedChange = { remotes ->
                        val breakGlass = remotes && !settings.remoteEnabled && !settings.breakGlassGranted
                        app.policies.updateGlobal {
                            it.copy(
                                remoteEnabled = remotes,
                                breakGlassGranted = if (breakGlass) it.breakGlassGranted else false,
                            )
                        }
                        if (remotes && !breakGlass) {
                            // Both calls run in one coroutine, so republishForBreakGlass starts
                            // only after flush returns.
                            scope.launch {
                                app.policies.flush()
                                app.policies.republishForBreakGlass()
                            }
                        }
                    })
                }
                when {
                    // A granted recovery grant replaces its own switch with a warning tile, so it
                    // cannot be switched off here. The only way to clear it on this screen is
                    // turning Remote control off, which always sets breakGlassGranted to false.
                    settings.breakGlassGranted ->
                        InfoTile("High risk", "Disaster-recovery grant enabled", tint = MaterialTheme.colorScheme.error,
                            text = "Your trusted contacts can unlock this phone even if you cannot. A grant is valid only while you sign in " +
                                "to the AppGuardium account that created it, and trusted contacts see this phone as eligible.",
                            icon = Icons.Rounded.Warning)
                    settings.remoteEnabled -> {
                        FormField("Disaster-recovery grant",
                            "Low risk; allow trusted contacts to unlock this phone if you cannot (only while you're signed in)", Icons.Rounded.History) {
                            // Both directions of the toggle flush and republish. The "re-checking"
                            // snackbar appears only when granting.
                            Switch(checked = settings.breakGlassGranted, onCheckedChange = { grant ->
                                app.policies.updateGlobal { it.copy(breakGlassGranted = grant) }
                                scope.launch { app.policies.flush(); app.policies.republishForBreakGlass() }
                                if (grant) scope.launch { snackbar.showSnackbar("Re-checking your account — this can take about a minute.") }
                            })
                        }
                    }
                }
            }

            item {
                SectionHeader("Behavior")
            }
            item {
                FormField("Start on boot", "Re-apply protection after restart", Icons.Rounded.PowerSettingsNew) {
                    Switch(checked = settings.bootRelockEnabled, onCheckedChange = { on -> app.policies.updateGlobal { it.copy(bootRelockEnabled = on) } })
                }
            }
            item {
                FormField("Notifications", "Allow AppGuard alerts and notifications", Icons.Rounded.Notifications) {
                    // On Android 13 and later, turning this on goes through the POST_NOTIFICATIONS
                    // prompt, and the flag is stored only if permission is granted. Turning it
                    // off, or any change on older versions, is written directly.
                    Switch(checked = settings.notificationsEnabled, onCheckedChange = { on ->
                        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            app.policies.updateGlobal { it.copy(notificationsEnabled = on) }
                        }
                    })
                }
            }
            item {
                SectionHeader("Backup")
            }
            item {
                NavItem("Back up settings", "Device-local backup. Arm-PIN is never stored here", Icons.Rounded.Sync) {
                    // The name comes from the timestamp captured once per composition, giving
                    // "AppGuard-yyyyMMdd-HHmm.json". Repeated backups while this screen stays
                    // composed propose the same name.
                    backupLauncher.launch("AppGuard-$backupFileName.json")
                }
            }
            item {
                NavItem("Restore from backup", "Replace the current rules with a backup file", Icons.Rounded.History) {
                    // Only files reported with the application/json MIME type are offered in the
                    // picker.
                    restoreLauncher.launch(arrayOf("application/json"))
                }
            }
            item {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { showDialog = true }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                    Text("RESET ALL PROTECTION")
                }
            }
        }
    }

    if (showDialog) {
        // On confirm, the dialog closes first. Then the policies are reset and disarmed and the
        // onboarding prefs are cleared. Navigation to onboarding happens last, with clearStack.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Erase all?", fontWeight = FontWeight.Bold) },
            text = { Text("Every protection rule and setting will be removed and setup starts again.") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    app.policies.reset()
                    app.policies.setArmed(false)
                    app.nav.clearPrefs(Route.Onboarding)
                    app.nav.navigate(Route.Onboarding, clearStack = true)
                }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                    Text("RESET")
                }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("CANCEL") } },
        )
    }

    // The restore dialog stays up exactly while pendingConfig is non-null. Warnings are listed
    // only when the parse produced at least one.
    pendingConfig?.let { incoming ->
        AlertDialog(
            onDismissRequest = { pendingConfig = null },
            title = { Text("Restore settings?", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Import the backed-up rules and replace the current configuration:",
                        fontSize = 14.sp)
                    if (pendingWarnings.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text("More changes required:", fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(4.dp))
                        pendingWarnings.forEach { line ->
                            Text("• $line", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        app.policies.importConfig(incoming.copy(confirmedEmpty = false))
                        pendingConfig = null
                        scope.launch { snackbar.showSnackbar("Settings restored") }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("IMPORT") }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfig = null }) { Text("CANCEL") }
            },
        )
    }
}
