/*
 * Shows a snackbar explaining denied notification permission; the call suspends until the snackbar
 * is dismissed.
 */
package io.github.altalix.appguard.ui

import androidx.compose.material3.SnackbarHostState

/** Shows the notification-permission-denied snackbar. */
internal suspend fun notificationPermissionDenied(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Notification permission denied. Allow it in system settings to get access notifications.")
}
