/*
 * Encodes the current config with BackupCodec and writes it as UTF-8 to a content URI, capturing
 * any exception in the returned Result.
 */
package io.github.altalix.appguard.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import io.github.altalix.appguard.BuildConfig
import io.github.altalix.appguard.policy.BackupCodec
import io.github.altalix.appguard.policy.ConfigState

/** Exports the whole configuration to [uri]. Runs on Dispatchers.IO. */
internal fun exportBackup(context: Context, uri: Uri, state: State<ConfigState>): Result<Unit> = runCatching {
    val backup = BackupCodec.export(state.value, System.currentTimeMillis(), BuildConfig.VERSION_NAME)
    // "wt" truncates existing content; a null stream fails the Result.
    context.contentResolver.openOutputStream(uri, "wt")!!.use {
        it.write(backup.toByteArray(Charsets.UTF_8))
    }
}
