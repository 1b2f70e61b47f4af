package io.github.altalix.appguard.hook

import android.os.SystemClock
import java.io.File

/**
 * Crash-loop protection. A handler chained before the app's default uncaught-exception handler
 * counts crashes within [WINDOW_MS] of process start in a file in the app's no_backup directory;
 * a later crash restarts the count, and so does a policy saved since. After [LIMIT] such
 * consecutive crashes, the next start suspends the policy (the runtime then passes everything
 * through) until it is saved again.
 */
object CrashGuard {

    private const val FILE = "appguard_crash_guard"
    private const val WINDOW_MS = 60_000L
    private const val LIMIT = 3

    fun install(rt: HookRuntime, noBackupDir: File): String {
        val file = File(noBackupDir, FILE)
        val startedAt = SystemClock.uptimeMillis()
        // The file holds "<crashes> <policyUpdatedAt of the policy they ran under>".
        val (count, updatedAt) = read(file)
        val suspended = count >= LIMIT && rt.policy()?.policyUpdatedAt == updatedAt
        if (suspended) rt.suspendedAt = updatedAt
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // A crash with no policy applied (none, or suspended) is not counted.
                rt.policy()?.let { policy ->
                    val (before, at) = read(file)
                    val early = SystemClock.uptimeMillis() - startedAt < WINDOW_MS
                    val crashes = if (!early) 0 else if (at == policy.policyUpdatedAt) before + 1 else 1
                    noBackupDir.mkdirs()
                    file.writeText("$crashes ${policy.policyUpdatedAt}")
                }
            } catch (t: Throwable) {
                HookLog.w("crash guard cannot count", t)
            }
            previous?.uncaughtException(thread, error)
        }
        return if (suspended) "policy suspended after $count crashes at start-up; save it to resume"
        else "crashes at start-up counted: $count"
    }

    private fun read(file: File): Pair<Int, Long> {
        val parts = if (file.exists()) file.readText().split(' ') else emptyList()
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) to (parts.getOrNull(1)?.toLongOrNull() ?: 0L)
    }
}
