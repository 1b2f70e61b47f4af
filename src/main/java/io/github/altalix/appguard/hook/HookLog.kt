package io.github.altalix.appguard.hook

import android.os.SystemClock
import de.robv.android.xposed.XposedBridge
import java.util.concurrent.ConcurrentHashMap

/**
 * The module's log, written to the Xposed framework's log.
 */
internal object HookLog {

    private const val TAG = "AppGuard"
    /** A [limited] key logs at most once per this interval. */
    private const val LIMIT_INTERVAL_MS = 60_000L

    private val lastLogged = ConcurrentHashMap<String, Long>()

    fun w(msg: String, t: Throwable? = null) {
        XposedBridge.log("$TAG: $msg")
        if (t != null) XposedBridge.log(t)
    }

    /** Like [w], but a message under the same [key] is dropped within a minute of the last one. */
    fun limited(key: String, msg: String, t: Throwable? = null) {
        val now = SystemClock.uptimeMillis()
        val last = lastLogged[key]
        if (last != null && now - last < LIMIT_INTERVAL_MS) return
        lastLogged[key] = now
        w(msg, t)
    }
}
