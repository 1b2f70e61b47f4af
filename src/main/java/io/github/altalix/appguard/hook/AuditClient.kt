package io.github.altalix.appguard.hook

import android.app.AndroidAppHelper
import android.net.Uri
import android.os.Bundle

import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditCodec
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.AuditLevel
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Audit writer inside the hooked app. Buffers events and flushes them off the calling thread via a
 * ContentProvider call. When the buffer is full, new events are dropped and counted.
 */
class AuditClient(private val packageName: String) {

    /**
     * Volatile because flush() swaps in a fresh map while record() keeps running on other threads.
     */
    @Volatile private var pending = ConcurrentHashMap<Key, Pending>()
    /** record() holds it shared and flush() exclusively, so no event lands in a map already taken. */
    private val swap = ReentrantReadWriteLock()
    /**
     * Capacity 1, so many record() calls collapse into one pending wake-up, and offer() never
     * blocks the caller.
     */
    private val kick = ArrayBlockingQueue<Unit>(1)
    private val dropped = AtomicInteger()
    private var worker: Thread? = null
    private val retry = ArrayList<AuditEvent>() // events that could not be delivered yet (bounded)

    fun record(
        level: AuditLevel,
        category: Category,
        api: String,
        policy: Mode,
        action: AuditAction,
        outcome: Outcome,
        detail: String = "",
    ) {
        // SYSTEM diagnostics always pass; everything else respects the configured level.
        if (category != Category.SYSTEM) {
            if (level == AuditLevel.OFF) return
            if (level == AuditLevel.ACTIONS && action == AuditAction.OBSERVED) return
        }
        // aggregates repeated identical events into one line with a count: [category, api, policy, action, outcome, detail]
        val key = Key(category, api, policy, action, outcome, detail)
        // Read once so the lookup, size check and insert all use the same map; flush() waits for
        // them before it swaps it.
        swap.read {
            val map = pending
            map[key]?.let { it.count.incrementAndGet(); return }
            // The cap counts distinct keys only; repeats of a known key are still counted above.
            // Dropped events are reported as one SYSTEM event at the next flush.
            if (map.size >= MAX_PENDING_KEYS) {
                dropped.incrementAndGet()
                return
            }
            val event = AuditEvent(
                System.currentTimeMillis(),
                packageName,
                android.os.Process.myPid(),
                category,
                api,
                policy,
                action,
                outcome,
                detail,
            )
            // Another thread may have inserted the same key since the lookup; its entry then takes
            // this occurrence instead of being overwritten.
            if (map.putIfAbsent(key, Pending(event)) != null) map[key]?.count?.incrementAndGet()
        }
        ensureWorker()
        kick.offer(Unit)
    }

    /**
     * Synchronized so concurrent first calls start only one worker.
     */
    @Synchronized
    private fun ensureWorker() {
        if (worker != null) return
        worker = Thread({ loop() }, "AppGuard-audit").apply {
            // Daemon, so the worker never keeps the process alive.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    private fun loop() {
        while (true) {
            try {
                kick.take()
                // Events recorded during this sleep join the same flush. Kicks during it leave at
                // most one token, so there is at most one extra pass.
                Thread.sleep(FLUSH_DELAY_MS) // short coalescing window
                flush()
            } catch (_: InterruptedException) {
                return
            } catch (t: Throwable) {
                HookLog.limited("audit-loop", "audit worker error", t)
            }
        }
    }

    /**
     * Runs only on the worker thread, so retry and deliveryProblemLogged are not touched by
     * record().
     */
    private fun flush() {
        val out = ArrayList<AuditEvent>(retry.size + 8)
        // Undelivered events go first, so older events are sent before newer ones.
        out += retry
        retry.clear()
        val snapshot = swap.write { pending.also { pending = ConcurrentHashMap() } }
        // The copy carries the aggregated count: five identical calls become one event with count
        // 5.
        for (p in snapshot.values) out += p.event.copy(count = p.count.get())
        val d = dropped.getAndSet(0)
        if (d > 0) {
            out += AuditEvent(
                System.currentTimeMillis(), packageName, android.os.Process.myPid(),
                Category.SYSTEM, "audit.dropped", Mode.ALLOW, AuditAction.HOOK_ERROR, Outcome.FAILED,
                "$d events dropped (buffer full)", d,
            )
        }
        if (out.isEmpty()) return
        val app = AndroidAppHelper.currentApplication()
        // With no Application yet, events are kept and the worker is re-kicked to try again after
        // another delay.
        if (app == null) { keepForRetry(out); kick.offer(Unit); return }
        // Chunks of MAX_BATCH keep each Bundle bounded: 250 events are sent as 100, 100 and 50.
        val batches = out.chunked(AuditCodec.MAX_BATCH)
        for ((i, batch) in batches.withIndex()) {
            try {
                val extras = Bundle().apply { putString(EXTRA_EVENTS, AuditCodec.encodeBatch(batch)) }
                app.contentResolver.call(AUDIT_URI, METHOD_APPEND, null, extras)
            } catch (t: Throwable) {
                // Only the first delivery failure per client is logged.
                if (!deliveryProblemLogged) {
                    deliveryProblemLogged = true
                    HookLog.w("cannot deliver audit events from $packageName to AppGuard", t)
                }
                // The failed batch and those after it go first at the next flush.
                keepForRetry(batches.drop(i).flatten())
                return
            }
        }
    }

    private var deliveryProblemLogged = false

    private fun keepForRetry(events: List<AuditEvent>) {
        // Keeps only the newest MAX_RETRY events of this list.
        retry.addAll(events.takeLast(MAX_RETRY))
    }

    private data class Key(
        val category: Category,
        val api: String,
        val policy: Mode,
        val action: AuditAction,
        val outcome: Outcome,
        val detail: String,
    )

    private class Pending(val event: AuditEvent, val count: AtomicInteger = AtomicInteger(1))

    companion object {
        const val AUTHORITY = "io.github.altalix.appguard.audit"
        val AUDIT_URI: Uri = Uri.parse("content://$AUTHORITY")
        const val METHOD_APPEND = "append"
        const val EXTRA_EVENTS = "events"
        private const val MAX_PENDING_KEYS = 256
        private const val MAX_RETRY = 200
        private const val FLUSH_DELAY_MS = 1500L
    }
}
