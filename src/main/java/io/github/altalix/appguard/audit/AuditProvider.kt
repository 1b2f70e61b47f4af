package io.github.altalix.appguard.audit

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.SystemClock
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AuditCodec
import io.github.altalix.appguard.service.NotificationHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * Receives audit events from client processes through [call]; the [query]/[insert]/[update]/[delete]
 * CRUD methods are never the path for events and do nothing.
 *
 * The caller's identity is taken from [Binder], never from the event payload. Delivered events are
 * kept only for packages of the calling uid that hold an enabled policy. A per-uid budget bounds
 * how many events any one uid can record per minute; events beyond it are dropped.
 *
 * [call] returns synchronously; the count of accepted events is in the result bundle.
 */
class AuditProvider : ContentProvider() {

    /** Fixed-window event budget per calling uid. */
    private class Budget(var windowStart: Long, var used: Int)
    private val budgets = ConcurrentHashMap<Int, Budget>()

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != METHOD_APPEND) return null

        // Caller identity from the binder, never from the payload.
        val callerUid = Binder.getCallingUid()
        val callerPid = Binder.getCallingPid()

        val context = context ?: return null
        val app = context.applicationContext as? AppGuardApp ?: return null
        val delivered = AuditCodec.decodeBatch(extras?.getString(EXTRA_EVENTS))
        // An empty batch returns 0 before any package lookup.
        if (delivered.isEmpty()) return result(0)

        // Packages sharing the caller's uid.
        val callerPackages = Binder.clearCallingIdentity().let {
            // The package lookup runs under this provider's own identity, and the caller's
            // identity is restored in finally even if the lookup throws.
            try {
                context.packageManager.getPackagesForUid(callerUid)?.toSet().orEmpty()
            } finally {
                Binder.restoreCallingIdentity(it)
            }
        }

        val state = app.policies.state.value
        val accepted = delivered
            .filter { it.packageName in callerPackages }  // a process may only write its own events
            .filter { event ->                            // only packages with an enabled policy
                val policy = state.policies[event.packageName]
                policy != null && policy.enabled
            }
            .map { event -> event.copy(pid = callerPid) }

        // The budget is charged only for events that passed both filters, and only when at least
        // one did.
        if (accepted.isEmpty() || !consumeBudget(callerUid, accepted.size)) return result(0)

        app.audit.insert(accepted, state.global)
        if (state.global.notifyRestricted) NotificationHelper.notifyRestricted(context, accepted)
        return result(accepted.size)
    }

    private fun consumeBudget(uid: Int, count: Int): Boolean {
        // Elapsed realtime is monotonic, so wall-clock changes cannot reopen a window early.
        val now = SystemClock.elapsedRealtime()
        val slot = budgets.getOrPut(uid) { Budget(now, 0) }
        synchronized(slot) {
            // The window resets only once more than 60 000 ms have passed since windowStart, so at
            // exactly 60 000 ms the old count still applies.
            if (now - slot.windowStart > WINDOW_MILLIS) { slot.windowStart = now; slot.used = 0 }
            // An over-budget batch is rejected whole and leaves used unchanged: with 590 used, a
            // batch of 20 records nothing and returns 0.
            if (slot.used + count > MAX_EVENTS_PER_MINUTE) return false
            slot.used += count
            return true
        }
    }

    private fun result(accepted: Int): Bundle = Bundle().apply { putInt("accepted", accepted) }

    // CRUD is not the ingestion path.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        const val METHOD_APPEND = "append"
        const val EXTRA_EVENTS = "events"
        private const val WINDOW_MILLIS = 60_000L
        private const val MAX_EVENTS_PER_MINUTE = 600
    }
}
