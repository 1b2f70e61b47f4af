package io.github.altalix.appguard.hook

import android.os.SystemClock
import de.robv.android.xposed.XSharedPreferences
import io.github.altalix.appguard.BuildConfig
import io.github.altalix.appguard.policy.PolicyResolver
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.Resolution

/**
 * Reads AppGuard's published policy records into the hooked process.
 *
 * The preferences are reloaded at most every [RELOAD_INTERVAL_MS], and only
 * when Xposed reports that the file changed; the requested package is then
 * resolved locally.
 */
internal class RemotePolicySource private constructor(
    private val packageName: String,
    private val prefs: XSharedPreferences,
) {
    @Volatile private var cached: Resolution? = null
    private var lastCheck: Long = 0L
    private val lock = Any()

    /**
     * Describes the problem met by the last load, or null if there was none.
     */
    @Volatile var lastProblem: String? = null
        private set

    /**
     * Returns the current resolution, reloading only after the reader's
     * throttled file-change check. Reload and cache replacement are serialized.
     */
    fun current(): Resolution? {
        val now = SystemClock.uptimeMillis()
        // uptimeMillis is monotonic, so wall-clock changes cannot stall or rush reloads. lastCheck
        // is read here without the lock as a fast path.
        if (now - lastCheck >= RELOAD_INTERVAL_MS) {
            synchronized(lock) {
                // Checked again under the lock so only one thread reloads per interval.
                if (now - lastCheck >= RELOAD_INTERVAL_MS) {
                    // Set before loading, so a failed reload also waits the full interval.
                    lastCheck = now
                    try {
                        // An unchanged file keeps the cached resolution, even a null one.
                        if (prefs.hasFileChanged()) {
                            prefs.reload()
                            cached = load()
                        }
                    } catch (t: Throwable) {
                        lastProblem = "reload failed: $t"
                        // Any failure drops the cache, and callers get null until the file changes
                        // and loads cleanly.
                        cached = null
                    }
                }
            }
        }
        return cached
    }

    private fun load(): Resolution? {
        return try {
            val schema = prefs.getInt("schema", 0)
            if (!PolicySchema.isSupportedSchema(schema)) {
                lastProblem = "unsupported schema $schema"
                return null
            }
            val global = PolicySchema.decodeGlobal(prefs.getString("global", null))
                ?: run {
                    lastProblem = "corrupt global settings"
                    return null
                }
            val encoded = prefs.getString(PolicySchema.policyKey(packageName), null)
            val policy = PolicySchema.decodePolicy(packageName, encoded)
            // A missing record is not a problem. A corrupt record is reported but still resolved
            // with no policy.
            if (encoded != null && policy == null) {
                lastProblem = "corrupt policy record"
            } else lastProblem = null
            PolicyResolver.resolve(packageName, policy, global)
        } catch (t: Throwable) {
            lastProblem = "load failed: $t"
            null
        }
    }

    companion object {
        const val RELOAD_INTERVAL_MS = 2_000L

        /** Opens the source for [packageName] and loads it once. Returns null
         *  when AppGuard's policy file is not readable from the target process. */
        fun open(packageName: String): RemotePolicySource? {
            val prefs = XSharedPreferences(BuildConfig.APPLICATION_ID, "policies")
            if (!prefs.file.canRead()) {
                HookLog.w(
                    "cannot read ${prefs.file} in $packageName; open AppGuard once so " +
                        "it publishes its configuration",
                )
                return null
            }
            return RemotePolicySource(packageName, prefs).also {
                // The first load skips the change check so the process has a policy at once.
                it.cached = it.load()
                it.lastCheck = SystemClock.uptimeMillis()
            }
        }
    }
}
