package io.github.altalix.appguard.ui

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.ModuleStatus
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Implementation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun StatusDetails(status: State<PublishStatus>) {
    // The hook API version is shown only while the module is active.
    KeyValue(
        "Hook runtime",
        if (ModuleStatus.isActive) "active, Xposed API ${ModuleStatus.hookApiVersion}"
        else "not active",
    )
    KeyValue(
        "Shared configuration",
        if (status.value.remoteAvailable) "available" else "unavailable",
    )
    // The Problem row appears only when error is non-null.
    status.value.error?.let { KeyValue("Problem", it) }
    // This is fixed text and is not read from the configuration.
    KeyValue("Policy schema", "v1")
    KeyValue("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    KeyValue("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
    // Lists every supported ABI, joined with the default ", " separator.
    KeyValue("ABI", Build.SUPPORTED_ABIS.joinToString())
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    // Shows one row per Feature in enum declaration order. The when has no else branch, so a new
    // Implementation value will not compile until it is given a label and tone here.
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

@Composable
private fun ResetDialog(
    app: AppGuardApp,
    showReset: MutableState<Boolean>,
) {
    // Only the confirm button disables policies. Dismissing outside the dialog and Cancel only
    // reset showReset.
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

@Composable
private fun ImportDialog(
    app: AppGuardApp,
    config: ConfigState,
    pendingImport: MutableState<ConfigState?>,
    warnings: MutableState<List<String>>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Confirming imports the config passed in, not pendingImport.value. Every exit clears
    // pendingImport, and warnings are shown but never block the import.
    AlertDialog(
        onDismissRequest = { pendingImport.value = null },
        title = { Text("Import configuration?") },
        text = {
            Column {
                Text("This replaces all policies, templates and settings.")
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
                scope.launch { snackbarHostState.showSnackbar("Configuration imported") }
            }) { Text("Import") }
        },
        dismissButton = {
            TextButton(onClick = { pendingImport.value = null }) { Text("Cancel") }
        },
    )
}
