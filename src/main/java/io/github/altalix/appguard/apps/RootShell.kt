package io.github.altalix.appguard.apps

import io.github.altalix.appguard.policy.PolicySchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Force-stops other apps via a root shell (`su -c am force-stop`).
 *
 * Callers get a plain [Result]; any failure (invalid package, root denied, timeout, non-zero exit)
 * is reported as a failure rather than thrown.
 */
object RootShell {
    suspend fun forceStop(packageName: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The package name goes into a shell command, so only well-formed names are accepted.
        if (!PolicySchema.isValidPackageName(packageName)) {
            return@withContext Result.failure(IllegalArgumentException("invalid package"))
        }
        runCatching {
            val process = ProcessBuilder("su", "-c", "am force-stop $packageName")
                .redirectErrorStream(true)
                .start()
            // Stderr is merged into this stream, so the failure message carries the text su
            // printed. It is read on its own thread, so a su that never exits (a root prompt left
            // unanswered) cannot hold off the timeout below.
            var output = ""
            val reader = thread(isDaemon = true) {
                output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
            }
            // Waits up to 15 seconds for exit. On timeout the process is destroyed and a failure
            // is returned.
            if (!process.waitFor(15L, TimeUnit.SECONDS)) {
                process.destroy()
                error("timed out waiting for root")
            }
            reader.join()
            // A non-zero exit becomes a failure carrying the output, or the exit code when the
            // output is blank.
            check(process.exitValue() == 0) { output.ifBlank { "su exited with ${process.exitValue()}" } }
        }
    }
}
