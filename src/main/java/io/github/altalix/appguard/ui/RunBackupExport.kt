package io.github.altalix.appguard.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import io.github.altalix.appguard.policy.ConfigState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the backup export off the main thread and reports success or failure in a snackbar. */
internal suspend fun runBackupExport(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    state: State<ConfigState>,
) {
    // File writing runs on IO, and exportBackup returns errors as a Result instead of throwing.
    val outcome = withContext(Dispatchers.IO) { exportBackup(context, uri, state) }
    // Runs back on the caller's dispatcher once the IO work has finished.
    snackbar.showSnackbar(outcome.exceptionOrNull()?.let { "Export failed: ${it.message}" } ?: "Backup exported.")
}
