/*
 * Builds the settings UI in Jetpack Compose from the configuration that app.policies exposes as
 * observable state, and writes configuration changes back through its update functions
 * (updateGlobal, updateUi, importConfig, disableAllPolicies) instead of keeping its own copies.
 * Three SettingsScreen overloads assemble different sets of controls: a card list with a styled
 * snackbar built by settingsItems, a screen with a top bar for appearance and privacy logging, and
 * a backup, housekeeping and diagnostics screen. File pickers and the notification permission go
 * through activity-result launchers, and their callbacks start coroutines. Restored backups wait
 * in a nullable pending state that opens ImportDialog, except in importBackup, which applies them
 * directly. Sliders keep a local float and commit only when dragging ends.
 */
package io.github.altalix.appguard.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.ModuleStatus
import io.github.altalix.appguard.config.PublishStatus
import io.github.altalix.appguard.policy.AuditLevel
import io.github.altalix.appguard.policy.CategoryDefaults
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.Implementation
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.ThemeMode
import io.github.altalix.appguard.policy.UiSettings

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card-based settings list. It owns the snackbar, the coroutine scope, the three launchers and the
 * two dialog flags, and hands them to settingsItems, which only reads them or sets them.
 */
@Composable
@Suppress("LongMethod")
fun SettingsScreen(modifier: Modifier) {
    val app = appGuard()
    val context = LocalContext.current
    // Both flows are collected only while the lifecycle is at least STARTED. The State objects
    // themselves are passed down, so item lambdas read the current value when they compose.
    val configState = app.policies.state.collectAsStateWithLifecycle()
    val publishStatus = app.policies.publishStatus.collectAsStateWithLifecycle()
    // Reading configState.value here makes this whole composable recompose on any configuration
    // change, which also refreshes the settings snapshot passed to the section builders.
    val settings = configState.value.global
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val showDialog = remember { mutableStateOf(false) }
    // A parsed config awaiting the user's confirmation, plus the importer's notes on the
    // rules about to be replaced. Set when a restore file is picked; the config is cleared on confirm or cancel.
    val pendingConfig = remember { mutableStateOf<ConfigState?>(null) }
    // Replaced together with pendingConfig by restoreBackup. ImportDialog shows these warnings as
    // bullets, and an empty list shows none.
    val pendingWarnings = remember { mutableStateOf<List<String>>(emptyList()) }
    // One capture per composition (stable across recompositions); users pick a custom name in the picker.
    val backupFileName = remember { SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) }

    // CreateDocument returns a null Uri when the user leaves the picker without saving. In that
    // case nothing is exported and no message appears.
    val backupLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The export runs in the composition's coroutine scope, so it is cancelled if the
            // screen leaves composition before it finishes.
            scope.launch {
                runBackupExport(snackbar, context, uri, configState)
            }
        }
    // Optional: a denied prompt is non-fatal but surfaces a snackbar explaining how to re-enable.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            app.policies.updateGlobal { it.copy(notifyRestricted = true) }
        } else {
            // The denial message is shown in a coroutine because the snackbar call runs inside a
            // coroutine and the result callback must return at once.
            scope.launch { notificationPermissionDenied(snackbar) }
        }
    }
    // Parse + collect warnings, then ask for confirmation — nothing is written until the user confirms.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // restoreBackup only fills the two holders. A non-null pendingConfig is what makes
        // ImportDialog appear further down.
        scope.launch {
            restoreBackup(context, uri, snackbar, pendingConfig, pendingWarnings)
        }
    }

    // WindowInsets(0) keeps the Scaffold from adding system-bar padding, so the padding given to
    // the content only reflects the Scaffold's own slots.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbar) {
            // The snackbar uses the surface container colours instead of its default inverse
            // colours, so it matches the cards.
            Snackbar(it, containerColor = MaterialTheme.colorScheme.surfaceContainer, contentColor = MaterialTheme.colorScheme.onSurface)
        } },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(vertical = 12.dp),
        ) {
            // The configuration and publish status are passed as State holders rather than values,
            // so the Appearance and Status items read fresh values when they recompose.
            settingsItems(
                app, configState, settings, context, restoreLauncher, scope, notifLauncher, backupLauncher,
                backupFileName, showDialog, snackbar, publishStatus,
            )
        }
    }

    // ResetDialog hides itself by setting showDialog back to false, on confirm as well as on
    // dismiss.
    if (showDialog.value) {
        ResetDialog(app, showDialog)
    }

    // The dialog stays on screen exactly as long as a parsed config is pending. Confirm, Cancel
    // and a tap outside all clear it.
    pendingConfig.value?.let { incoming ->
        ImportDialog(app, incoming, pendingConfig, pendingWarnings, scope, snackbar)
    }
}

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
    restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    backupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    backupFileName: String,
    showReset: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    publishStatus: State<PublishStatus>,
) {
    // Emits nine list items in a fixed order: Appearance, default policy, Logging, Retention,
    // Backup and restore, Maintenance, Status, About and a bottom spacer. Each item writes
    // straight to app.policies; nothing is held until a save.
    item {
        SectionCard("Appearance", icon = Icons.Filled.Create) {
            // The index and the list size drive itemShape, so only the first and last segments get
            // rounded outer corners. Adding a mode here reshapes every button.
            val themes = listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")
            SingleChoiceSegmentedButtonRow {
                // Selection compares against config.value.ui.theme at composition time, so a theme
                // change made elsewhere, such as by an import, is shown immediately.
                themes.forEachIndexed { i, (mode, label) ->
                    SegmentedButton(
                        selected = config.value.ui.theme == mode,
                        onClick = { app.policies.updateUi { withThemeMode(mode, it) } },
                        shape = SegmentedButtonDefaults.itemShape(index = i, count = themes.size),
                        label = { Text(label) },
                    )
                }
            }
            // Dynamic color is only offered on Android 12+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Dynamic color")
                        Text(
                            "Use colors from your wallpaper.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch writes the value it is handed. Its checked state then follows the
                    // stored flag, not a local copy.
                    Switch(
                        checked = config.value.ui.dynamicColor,
                        onCheckedChange = { app.policies.updateUi { ui -> ui.copy(dynamicColor = it) } },
                    )
                }
            }
        }
    }

    // this is the LazyItemScope of the item. It is passed along but not used by
    // defaultPolicySection.
    item { defaultPolicySection(settings, app, this) }

    item { loggingSection(settings, app, context, notifLauncher, this) }

    item { RetentionItem(settings, app, scope) }

    item {
        SectionCard(
            "Backup & restore",
            subtitle = "Export or import the complete configuration: policies, templates and settings.",
            icon = Icons.Filled.Share,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The suggested name has the form AppGuard-yyyyMMdd-HHmm.json, using the time
                // remembered when the screen was composed, so it does not advance while the screen
                // stays open.
                OutlinedButton(onClick = {
                    backupLauncher.launch("AppGuard-$backupFileName.json")
                }) { Text("Export") }
                // Only files the document provider reports as application/json can be picked here.
                OutlinedButton(onClick = {
                    restoreLauncher.launch(arrayOf("application/json"))
                }) { Text("Import") }
            }
        }
    }

    item {
        SectionCard("Maintenance", icon = Icons.Filled.Build) {
            // The cleanup runs in the composition scope. Any message it shows goes to this
            // screen's snackbar.
            OutlinedButton(onClick = { scope.launch { cleanUninstalledPolicies(app, snackbar) } }) { Text("Clean uninstalled") }
            Spacer(Modifier.height(8.dp))
            // This only opens the confirmation dialog. No policy is touched until its confirm
            // button is pressed.
            TextButton(onClick = { showReset.value = true }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                Text("Disable all policies")
            }
        }
    }

    item { SectionCard("Status", icon = Icons.Filled.Info) { StatusDetails(publishStatus) } }

    item { AboutPanel() }

    item {
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Copies only the theme field, so dynamicColor and any other UI settings stay as they were.
 */
private fun withThemeMode(mode: ThemeMode, ui: UiSettings): UiSettings = ui.copy(theme = mode)

private fun setDynamicColor(app: AppGuardApp, enabled: Boolean) {
    app.policies.updateUi { it.copy(dynamicColor = enabled) }
}

@Composable private fun settingsText(s: String) = Text(s)

/**
 * Each row rewrites one field of settings.defaults through a nested copy. For example, choosing a
 * mode for Clipboard reads changes only defaults.clipboard and leaves the other categories and
 * global fields as they are.
 */
@Composable private fun defaultPolicySection(settings: GlobalSettings, app: AppGuardApp, scope: LazyItemScope) = SectionCard(
    "Default policy behavior", subtitle = "Used by categories set to \"Default\" in an app's policy. " +
        "Applies only to apps with an enabled policy; other apps are never modified.",
    icon = AppIcons.Shield,
) {
    DefaultRow("Location", settings.defaults.location, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(location = m)) } }
    DefaultRow("Clipboard reads", settings.defaults.clipboard, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(clipboard = m)) } }
    DefaultRow("Sensors (Restrict hides each app's selected sensor groups)", settings.defaults.sensors, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(sensors = m)) } }
    DefaultRow("Wi-Fi network identity", settings.defaults.network, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(network = m)) } }
    DefaultRow("Contacts, call log & calendar", settings.defaults.contacts, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(contacts = m)) } }
    DefaultRow("Phone & SIM info", settings.defaults.telephony, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(telephony = m)) } }
    // With restrict = false, only the Allow segment is enabled. A stored non-Allow value still
    // shows as selected, but the user can only move it back to Allow.
    DefaultRow("Device identifiers (Allow only)", settings.defaults.identifiers, restrict = false) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(identifiers = m)) } }
    // Replaces every category default with the values of a freshly constructed CategoryDefaults
    // and leaves the rest of GlobalSettings unchanged.
    TextButton(onClick = { app.policies.updateGlobal { it.copy(defaults = CategoryDefaults()) } }) { settingsText("Reset defaults") }
}

/**
 * A thin wrapper that puts the logging controls inside a titled card. The scope argument is
 * accepted but not read.
 */
@Composable private fun loggingSection(settings: GlobalSettings, app: AppGuardApp, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, scope: LazyItemScope) = SectionCard(
    "Logging", subtitle = "Hook-status reports are always recorded so the app can show whether enforcement is active.",
    icon = Icons.Filled.Notifications,
) { loggingContent(settings, app, context, launcher) }

/** The Logging card's controls: audit level, redaction and access notifications. */
@Composable
private fun loggingContent(
    settings: GlobalSettings,
    app: AppGuardApp,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // The row's receiver scope is passed explicitly because SegmentedButton is an extension on
    // SingleChoiceSegmentedButtonRowScope and is called from a separate function.
    SingleChoiceSegmentedButtonRow {
        AuditLevelSegments(
            listOf(AuditLevel.OFF to "Off", AuditLevel.ACTIONS to "Actions", AuditLevel.VERBOSE to "Everything"),
            settings,
            app,
            this,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Redact sensitive values", Modifier.weight(1f))
        // Writes the switch's new value directly, so repeated taps always match what the switch
        // shows.
        Switch(
            checked = settings.redactSensitive,
            onCheckedChange = { on -> app.policies.updateGlobal { it.copy(redactSensitive = on) } },
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Access notifications", Modifier.weight(1f))
        // Delegates to onNotificationsToggle, which may ask for the permission instead of writing
        // the flag. The write then happens in the launcher's grant callback.
        Switch(checked = settings.notifyRestricted, onCheckedChange = { onNotificationsToggle(context, launcher, app, it) })
    }
}

/**
 * A standalone settings screen with a back arrow that covers appearance and privacy logging. A
 * permission denial here writes nothing, so the switch simply stays off.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(app: AppGuardApp, onBack: () -> Unit) {
    // The stored configuration; the controls show its values from the first frame.
    val config by app.policies.state.collectAsStateWithLifecycle()
    val settings = config.global
    val context = LocalContext.current

    // Requested when the user switches notifications on; enables them once granted.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) app.policies.updateGlobal { it.copy(notifyRestricted = true) }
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
            // Headings are separate list items so they share the list's 8dp spacing with the
            // controls.
            item { Text("Appearance", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 4.dp)) }
            item {
                val options = listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")
                SingleChoiceSegmentedButtonRow {
                    options.forEachIndexed { index, (mode, label) ->
                        SegmentedButton(
                            selected = config.ui.theme == mode,
                            onClick = { app.policies.updateUi { withThemeMode(mode, it) } },
                            shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        ) { Text(label) }
                    }
                }
                // This hint is static and does not depend on the selected theme.
                Text(
                    "System follows the device's light or dark setting. Dynamic color, where your device supports it, still applies across all modes.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            item { Text("Privacy Activity", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) }
            item {
                // The ACTIONS level is labelled "Modifications" here and "Actions" in the Logging
                // card; both store the same value.
                val options = listOf(AuditLevel.OFF to "Off", AuditLevel.ACTIONS to "Modifications", AuditLevel.VERBOSE to "Everything")
                SingleChoiceSegmentedButtonRow {
                    options.forEachIndexed { index, (level, label) ->
                        SegmentedButton(
                            selected = settings.auditLevel == level,
                            onClick = { app.policies.updateGlobal { it.copy(auditLevel = level) } },
                            shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        ) { Text(label) }
                    }
                }
                // The when must cover all three AuditLevel values because it is used as an
                // expression, so a new level would not compile until it is given a description.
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
                    // The flag is flipped inside the update lambda from the stored value, not
                    // taken from the switch's argument.
                    Switch(
                        checked = settings.redactSensitive,
                        onCheckedChange = { app.policies.updateGlobal { it.copy(redactSensitive = !it.redactSensitive) } },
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
                    // Off is always written directly. On is written directly only when the
                    // permission is already held or not needed; otherwise the permission request's
                    // grant callback writes it.
                    Switch(
                        checked = settings.notifyRestricted,
                        onCheckedChange = { enable ->
                            if (!enable) {
                                app.policies.updateGlobal { it.copy(notifyRestricted = false) }
                            } else if (hasNotificationPermission(context)) {
                                app.policies.updateGlobal { it.copy(notifyRestricted = true) }
                            } else {
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        },
                    )
                }
            }
        }
    }
}

/** Scaffold content insets: the system bars only, so content is not padded for a display cutout. */
private val NoCutoutInsets: WindowInsets
    /**
     * The getter must be composable because WindowInsets.systemBars is only readable during
     * composition.
     */
    @Composable get() = WindowInsets.systemBars

/**
 * One segment per (level, label) pair. Selection and write both use settings.auditLevel, so the
 * highlighted segment follows the stored level.
 */
@Composable
private fun AuditLevelSegments(
    list: List<Pair<AuditLevel, String>>,
    settings: GlobalSettings,
    app: AppGuardApp,
    rowScope: SingleChoiceSegmentedButtonRowScope,
) {
    list.forEachIndexed { i, (level, label) ->
        rowScope.SegmentedButton(
            selected = settings.auditLevel == level,
            onClick = { app.policies.updateGlobal { it.copy(auditLevel = level) } },
            shape = SegmentedButtonDefaults.itemShape(i, list.size),
        ) { Text(label) }
    }
}

/**
 * Shared by the Logging card. The check only applies when turning on, on Android 13 and later,
 * with POST_NOTIFICATIONS not yet granted; every other case writes on directly.
 */
private fun onNotificationsToggle(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    app: AppGuardApp,
    on: Boolean,
) {
    // Turning notifications on first asks for the runtime permission where it is required.
    val needsPermission = on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    // When the prompt is launched nothing is written here. The result callback of notifLauncher
    // sets the flag on grant or shows the denial snackbar.
    if (needsPermission) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    else app.policies.updateGlobal { it.copy(notifyRestricted = on) }
}

/** Whether notifications may be posted: POST_NOTIFICATIONS is held, or not needed before Android 13. */
private fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Two sliders edit local floats and persist rounded integers only when a drag ends. The buttons
 * act on stored events off the main thread.
 */
@Composable
private fun RetentionItem(
    settings: GlobalSettings,
    app: AppGuardApp,
    scope: CoroutineScope,
) = SectionCard("Retention", icon = Icons.Filled.DateRange) {
    // Keyed on the stored value, so an outside change such as an import or reset reloads the
    // slider. Dragging alone never writes to the store.
    var retention by remember(settings.retentionDays) {
        mutableFloatStateOf(settings.retentionDays.toFloat())
    }
    Text("Keep events for ${retention.roundToInt()} days")
    // The slider has no steps, so values are fractional. For example, 30.4 shows and stores as 30,
    // and 30.6 as 31, always within 1..90.
    Slider(
        value = retention,
        onValueChange = { retention = it },
        onValueChangeFinished = {
            app.policies.updateGlobal { it.copy(retentionDays = retention.roundToInt()) }
        },
        valueRange = 1f..90f,
    )
    var maxEvents by remember(settings.maxEvents) {
        mutableFloatStateOf(settings.maxEvents.toFloat())
    }
    // The event limit is shown and stored rounded down to a multiple of 100.
    Text("Keep at most ${(maxEvents.roundToInt() / 100) * 100} events")
    // Worked example: a drag ending at 12345.6 rounds to 12346, then 12346 / 100 = 123 and 123 *
    // 100 = 12300 is stored. The range ends 100 and 50000 map to themselves.
    Slider(
        value = maxEvents,
        onValueChange = { maxEvents = it },
        onValueChangeFinished = {
            app.policies.updateGlobal { it.copy(maxEvents = (maxEvents.roundToInt() / 100) * 100) }
        },
        valueRange = 100f..50_000f,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both jobs run on Dispatchers.IO in the composition scope, with no snackbar feedback when
        // they finish.
        OutlinedButton(onClick = { scope.launch(Dispatchers.IO) { enforceRetention(app) } }) { Text("Apply retention now") }
        OutlinedButton(onClick = {
            scope.launch(Dispatchers.IO) { app.audit.clear() }
        }) { Text("Clear stored events") }
    }
}

/**
 * Reads status.value inside this composable, so a publish-status change recomposes only these
 * rows.
 */
@Composable
private fun StatusDetails(status: State<PublishStatus>) {
    // ModuleStatus is read directly rather than through State, so this row changes only when the
    // composable recomposes for another reason.
    KeyValue(
        "Hook runtime",
        if (ModuleStatus.isActive) "active, Xposed API ${ModuleStatus.hookApiVersion}"
        else "not active",
    )
    KeyValue(
        "Shared configuration",
        if (status.value.remoteAvailable) "available" else "unavailable",
    )
    // The Problem row appears only while the publish status carries a non-null error.
    status.value.error?.let { KeyValue("Problem", it) }
    KeyValue("Policy schema", "v${PolicySchema.SCHEMA}")
    KeyValue("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    KeyValue("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
    KeyValue("ABI", Build.SUPPORTED_ABIS.joinToString())
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    // One row per Feature entry, in declaration order. The when is exhaustive over Implementation,
    // so a new implementation state must be given a label and tone here.
    Feature.entries.forEach { feature ->
        val (label, tone) = when (feature.implementation) {
            Implementation.VERIFIED -> "verified" to Tone.GOOD
            Implementation.UNVERIFIED -> "unverified" to Tone.WARN
            Implementation.NOT_IMPLEMENTED -> "not implemented" to Tone.NEUTRAL
        }
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(feature.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            StatusPill(label, tone)
        }
    }
}

/**
 * Hides the dialog before disabling all policies. There is no undo step after confirming.
 */
@Composable
private fun ResetDialog(
    app: AppGuardApp,
    showReset: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = { showReset.value = false },
        title = { Text("Disable all policies?") },
        confirmButton = {
            TextButton(onClick = {
                showReset.value = false
                app.policies.disableAllPolicies()
            }) { Text("Disable all") }
        },
        dismissButton = {
            TextButton(onClick = { showReset.value = false }) { Text("Cancel") }
        },
    )
}

/**
 * Applies the already parsed config only on confirm. The snackbar is shown in a coroutine after
 * the dialog has been hidden by clearing pendingImport.
 */
@Composable
internal fun ImportDialog(
    app: AppGuardApp,
    config: ConfigState,
    pendingImport: MutableState<ConfigState?>,
    warnings: MutableState<List<String>>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    AlertDialog(
        onDismissRequest = { pendingImport.value = null },
        title = { Text("Import configuration?") },
        text = {
            Column {
                Text("This replaces all policies, templates and settings.")
                // Warnings are listed only when the importer produced some; otherwise just the
                // replacement notice is shown.
                if (warnings.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    warnings.value.forEach { Bullet(it) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                app.policies.importConfig(config)
                pendingImport.value = null
                scope.launch { showBackupRestored(snackbarHostState) }
            }) { Text("Import") }
        },
        dismissButton = {
            TextButton(onClick = { pendingImport.value = null }) { Text("Cancel") }
        },
    )
}

/**
 * A labelled row of segmented buttons for picking one of [GlobalSettings.DEFAULT_CHOICES].
 * [Mode.ALLOW] is shown as "Allow", every other mode as "Restrict", which can be picked only
 * when [restrict] is true.
 */
@Composable
private fun DefaultRow(
    label: String,
    value: Mode,
    restrict: Boolean,
    onChange: (Mode) -> Unit,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        val choices = GlobalSettings.DEFAULT_CHOICES
        SingleChoiceSegmentedButtonRow {
            // The segment shape uses the size of DEFAULT_CHOICES, so it stays correct if that list
            // changes.
            choices.forEachIndexed { index, mode ->
                SegmentedButton(
                    selected = value == mode,
                    onClick = { onChange(mode) },
                    shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                    enabled = restrict || mode == Mode.ALLOW,
                ) { Text(if (mode == Mode.ALLOW) "Allow" else "Restrict") }
            }
        }
    }
}

// State read/write helpers used by the settings screen.
internal fun readConfigState(state: State<ConfigState>): ConfigState = state.value

private fun readPublishStatus(state: State<PublishStatus>): PublishStatus = state.value

internal fun setConfigState(state: MutableState<ConfigState>, value: ConfigState) {
    state.value = value
}

internal fun setStringList(state: MutableState<List<String>?>, value: List<String>?) {
    state.value = value
}

private fun setFloatStateFirst(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setFloatStateSecond(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * A screen for backup, restore, recovery notes and diagnostics. Restores here go through
 * importBackup and apply without a confirmation dialog.
 */
@Composable fun SettingsScreen(app: AppGuardApp) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var showLicenses by remember {
        mutableStateOf(false)
    }
    // The State object is passed down rather than its value, so reads happen inside
    // StatusDetails.
    val diagnostics = app.policies.publishStatus.collectAsState()
    // collectAsState keeps collecting while this stays in composition, whatever the lifecycle
    // state is.
    val config = app.policies.state.collectAsState()
    // Date stamp used in the suggested backup file name.
    val stamp = remember { LocalDate.now().toString() }
    // A null Uri from a cancelled picker skips the export.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) scope.launch { runBackupExport(snackbarHostState, app, uri, config) }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch { importBackup(app, uri, snackbarHostState) }
    }

    // The list is padded by a fixed 16dp. consumeWindowInsets only marks the Scaffold padding as
    // already used for inset-aware descendants.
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
                        // LocalDate.toString gives the ISO yyyy-MM-dd form, so the suggested name
                        // looks like appguard-backup-yyyy-MM-dd.json.
                        OutlinedButton(
                            onClick = { exportLauncher.launch("appguard-backup-$stamp.json") }
                        ) { Text("Backup…") }
                        // Also accepting application/octet-stream lets the user pick backups that
                        // the provider labels as generic binary.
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
                        // Runs retention and then the uninstalled-app cleanup one after the other
                        // in the composition scope.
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
                ) { StatusDetails(status = diagnostics) }
            }
        }
    }
}

/** Reads the backup at [uri] and, when it is valid, replaces the configuration with it. */
private suspend fun importBackup(app: AppGuardApp, uri: Uri, snackbar: SnackbarHostState) {
    // A throwaway holder captures the parsed config from restoreBackup. The warnings go into a
    // fresh list that nothing reads.
    val restored = mutableStateOf<ConfigState?>(null)
    restoreBackup(app, uri, snackbar, restored, mutableStateOf(emptyList()))
    // If restoreBackup leaves the holder null, nothing is imported and no success message is
    // shown.
    restored.value?.let {
        app.policies.importConfig(it)
        showBackupRestored(snackbar)
    }
}

/** Applies audit retention now, then removes the policies of apps no longer installed. */
private suspend fun runHousekeeping(app: AppGuardApp, snackbar: SnackbarHostState) {
    // Retention runs on the IO dispatcher and finishes before the cleanup starts. The cleanup then
    // continues in the caller's context.
    withContext(Dispatchers.IO) { enforceRetention(app) }
    cleanUninstalledPolicies(app, snackbar)
}
