package io.github.altalix.appguard.ui

import androidx.compose.material3.SnackbarHostState

/** Shows the confirmation snackbar once a backup has been restored successfully. */
internal suspend fun showBackupRestored(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
    snackbar.showSnackbar("Backup restored.")
}
