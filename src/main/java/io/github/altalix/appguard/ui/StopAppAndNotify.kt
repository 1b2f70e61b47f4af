/*
 * Force-stops a package through the root shell and reports the outcome in a snackbar.
 */
package io.github.altalix.appguard.ui

import androidx.compose.material3.SnackbarHostState

import io.github.altalix.appguard.apps.RootShell

internal suspend fun stopAppAndNotify(state: SnackbarHostState, packageName: String) {
    val result = RootShell.forceStop(packageName)
    // On failure the exception's message is shown; if it has none, the text ends in "null".
    val message =
        if (result.isSuccess) "App stopped; its next start applies the policy."
        else "Could not stop the app: ${result.exceptionOrNull()?.message}"
    state.showSnackbar(message)
}
