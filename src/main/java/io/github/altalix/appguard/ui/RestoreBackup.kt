package io.github.altalix.appguard.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.github.altalix.appguard.policy.BackupCodec
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.ImportResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a backup file chosen via the picker, parses and validates it via
 * [BackupCodec.import_], and surfaces the result for the caller to reflect.
 *
 * On success populates [confirmRestore] and [restoreNotes]. On error, shows a
 * snackbar via [snackbar] to inform the user, and leaves [confirmRestore] and
 * [restoreNotes] unchanged.
 */
internal suspend fun restoreBackup(
    context: Context,
    uri: Uri,
    snackbar: SnackbarHostState,
    confirmRestore: MutableState<ConfigState?>,
    restoreNotes: MutableState<List<String>>,
) {
    // The read runs on the IO dispatcher, and runCatching turns any thrown exception into a
    // Result, so a failure reaches the snackbar instead of the caller.
    val text = withContext(Dispatchers.IO) {
        runCatching {
            // The whole file is read into memory as UTF-8. A null stream from the resolver yields
            // a successful null, not a failure.
            context.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
        }
    }
    // Return before parsing, so getOrThrow below never throws.
    text.exceptionOrNull()?.let {
        snackbar.showSnackbar("Could not read the file: ${it.message}")
        return
    }
    when (val result = BackupCodec.import_(text.getOrThrow())) {
        is ImportResult.Rejected -> snackbar.showSnackbar(result.reason)
        is ImportResult.Ok -> {
            confirmRestore.value = result.config
            restoreNotes.value = result.notes
        }
    }
}
