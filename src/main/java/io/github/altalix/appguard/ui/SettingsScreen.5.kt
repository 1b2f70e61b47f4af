package io.github.altalix.appguard.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AuditLevel
import io.github.altalix.appguard.policy.GlobalSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
private fun AuditLevelSegments(
    list: List<Pair<AuditLevel, String>>,
    settings: GlobalSettings,
    app: AppGuardApp,
    rowScope: SingleChoiceSegmentedButtonRowScope,
) {
    // The index and list size let each segment take the shape for its position in the row.
    list.forEachIndexed { i, (level, label) ->
        rowScope.SegmentedButton(
            selected = settings.auditLevel == level,
            onClick = { app.policies.updateGlobal { it.copy(auditLevel = level) } },
            shape = SegmentedButtonDefaults.itemShape(i, list.size),
        ) { Text(label) }
    }
}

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
    // When the permission is needed, the setting is not written here, so it stays as it was.
    // Turning notifications off never asks for it.
    if (needsPermission) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    else app.policies.updateGlobal { it.copy(notificationsEnabled = on) }
}

private fun updateBackgroundTracking(app: AppGuardApp, on: Boolean) =
    app.policies.updateGlobal { it.copy(trackInBackground = on) }

@Composable
private fun RetentionItem(
    settings: GlobalSettings,
    app: AppGuardApp,
    scope: CoroutineScope,
) = SectionCard("Retention", icon = Icons.Filled.DateRange) {
    // Keyed on the stored value so the slider resets whenever the saved setting changes; while
    // dragging, only this local value moves, and the setting is written once when the drag
    // finishes.
    var retention by remember(settings.retentionDays) {
        mutableFloatStateOf(settings.retentionDays.toFloat())
    }
    Text("Keep events for ${retention.roundToInt()} days")
    Slider(
        value = retention,
        onValueChange = { retention = it },
        onValueChangeFinished = {
            app.policies.updateGlobal { it.copy(retentionDays = retention.roundToInt()) }
        },
        valueRange = 1f..90f,
    )
    // Rounds first, then truncates to a multiple of 100, so 12,345.6 becomes 12,346 and then
    // 12,300; the 100 to 50,000 range keeps the stored limit at least 100.
    var maxEvents by remember(settings.maxEvents) {
        mutableFloatStateOf(settings.maxEvents.toFloat())
    }
    // The event limit is shown and stored rounded down to a multiple of 100.
    Text("Keep at most ${(maxEvents.roundToInt() / 100) * 100} events")
    Slider(
        value = maxEvents,
        onValueChange = { maxEvents = it },
        onValueChangeFinished = {
            app.policies.updateGlobal { it.copy(maxEvents = (maxEvents.roundToInt() / 100) * 100) }
        },
        valueRange = 100f..50_000f,
    )
    // The delete runs on the IO dispatcher, off the main thread, and is tied to the lifetime of
    // the given scope.
    OutlinedButton(onClick = {
        scope.launch(Dispatchers.IO) { app.db.events().clear() }
    }) { Text("Clear stored events") }
}
