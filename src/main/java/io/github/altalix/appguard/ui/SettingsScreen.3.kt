package io.github.altalix.appguard.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.CategoryDefaults
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.ThemeMode
import io.github.altalix.appguard.policy.UiSettings

/**
 * Returns a new UiSettings; the passed-in value is left unchanged.
 */
private fun withThemeMode(mode: ThemeMode, it: UiSettings): UiSettings = it.copy(themeMode = mode)

private fun setDynamicColor(app: AppGuardApp, enabled: Boolean) {
    // Only dynamicColor changes; the copy keeps every other UI setting.
    app.policies.updateUi { it.copy(dynamicColor = enabled) }
}

@Composable private fun settingsText(s: String) = androidx.compose.material3.Text(s)

@Composable private fun defaultPolicySection(settings: GlobalSettings, app: AppGuardApp, scope: LazyItemScope) = SectionCard(
    "Default policy behavior", subtitle = "Used by categories set to \"Default\" in an app's policy. " +
        "Applies only to apps with an enabled policy; other apps are never modified.",
    icon = AppIcons.Shield,
) {
    // Each row copies both the global settings and its nested defaults, so only one category
    // changes and every other default and global field is kept.
    DefaultRow("Location", settings.defaults.location, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(location = m)) } }
    DefaultRow("Clipboard reads", settings.defaults.clipboard, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(clipboard = m)) } }
    DefaultRow("Sensors (Restrict hides each app's selected sensor groups)", settings.defaults.sensors, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(sensors = m)) } }
    DefaultRow("Wi-Fi network identity", settings.defaults.network, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(network = m)) } }
    DefaultRow("Contacts, call log & calendar", settings.defaults.contacts, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(contacts = m)) } }
    DefaultRow("Phone & SIM info", settings.defaults.telephony, restrict = true) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(telephony = m)) } }
    // Unlike the other rows this passes restrict = false, matching the label that only Allow
    // applies to identifiers.
    DefaultRow("Device identifiers (Allow only)", settings.defaults.identifiers, restrict = false) { m: Mode -> app.policies.updateGlobal { it.copy(defaults = it.defaults.copy(identifiers = m)) } }
    // Replaces the whole defaults block with a fresh CategoryDefaults(), so all categories return
    // to their constructor values together while other global fields stay as they were.
    TextButton(onClick = { app.policies.updateGlobal { it.copy(defaults = CategoryDefaults()) } }) { settingsText("Reset defaults") }
}

@Composable private fun loggingSection(settings: GlobalSettings, app: AppGuardApp, context: Context, launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, scope: LazyItemScope) = SectionCard(
    "Logging", subtitle = "Hook-status reports are always recorded so the app can show whether enforcement is active.",
    icon = androidx.compose.material.icons.Icons.Filled.Notifications,
) { loggingContent(settings, app, context, launcher) }
