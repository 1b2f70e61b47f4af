package io.github.altalix.appguard.ui

import androidx.compose.material3.SnackbarHostState
import io.github.altalix.appguard.AppGuardApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes persisted policies that belong to apps no longer installed, and reports the outcome.
 */
internal suspend fun cleanUninstalledPolicies(app: AppGuardApp, snackbar: SnackbarHostState) {
    // Only the package scan moves to IO; the policy cleanup below runs on the caller's dispatcher.
    val installed = withContext(Dispatchers.IO) { loadInstalledPackageNames(app) }
    val cleaned = app.policies.cleanUninstalledPolicies(installed)
    // A count of zero still shows a confirmation rather than staying silent.
    val msg = if (cleaned > 0) {
        "Removed $cleaned policies for uninstalled apps."
    } else {
        "All policies belong to installed apps."
    }
    snackbar.showSnackbar(msg)
}
