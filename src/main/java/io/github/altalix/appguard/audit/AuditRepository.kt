/*
 * Stores audit events and per-package hook health in a local SQLite database and reads them back
 * for display. insert writes a batch in one transaction, copying hook reports (SYSTEM events whose
 * api starts with "hook:") into a keyed status table as well as the event log, then trims the log
 * before committing. Each mutating method increments the version flow after its write, so
 * observers re-query through query, hookStatus or the timestamp helpers. Read paths turn stored
 * enum names back into enums, falling back to defaults or skipping rows when a name is not
 * recognised.
 */
package io.github.altalix.appguard.audit

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SQLite-backed persistence for audit events and hook health.
 *
 * The database runs in WAL mode so reads can proceed alongside writes, and every
 * state change bumps [version] so the UI re-reads.
 */
class AuditRepository(context: Context) {

    private val helper = Helper(context.applicationContext)

    /**
     * Backing counter for version; its value means nothing beyond change, and it only ever
     * increases.
     */
    private val _version = MutableStateFlow(0L)

    /** Bumps on every write; observed by the UI to refresh. */
    val version: StateFlow<Long> = _version.asStateFlow()

    /**
     * The batch is all-or-nothing: if any insert or the retention trim throws, endTransaction
     * rolls everything back and version is not bumped. An empty list returns before the database
     * is opened.
     */
    fun insert(events: List<AuditEvent>, settings: GlobalSettings) {
        if (events.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            for (e in events) {
                // Hook reports land in both tables, here in the status table and below as ordinary
                // events. Example: api "hook:camera" stores feature "camera", with ok 1 only when
                // the action is HOOK_INSTALLED.
                if (e.category == Category.SYSTEM && e.api.startsWith("hook:")) {
                    val v = ContentValues().apply {
                        put("pkg", e.packageName)
                        put("feature", e.api.removePrefix("hook:"))
                        put("ok", if (e.action == AuditAction.HOOK_INSTALLED) 1 else 0)
                        put("detail", e.detail)
                        put("ts", e.timestamp)
                        put("pid", e.pid)
                    }
                    // CONFLICT_REPLACE on the (pkg, feature) key keeps one row per package and
                    // feature, so a later report overwrites the earlier one.
                    db.insertWithOnConflict(T_HOOKS, null, v, SQLiteDatabase.CONFLICT_REPLACE)
                }
                val v = ContentValues().apply {
                    put("ts", e.timestamp); put("pkg", e.packageName); put("pid", e.pid)
                    put("category", e.category.name); put("api", e.api)
                    put("policy", e.policy.name); put("action", e.action.name)
                    put("outcome", e.outcome.name); put("detail", e.detail)
                    put("count", e.count)
                }
                db.insert(T_EVENTS, null, v)
            }
            // Trimming inside the same transaction means the new rows and the deletions commit
            // together.
            enforceRetention(db, settings)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Bumped after the transaction ends, so observers re-read only committed data.
        _version.value += 1
    }

    /** Trim by age and hard row cap as configured. */
    fun enforceRetention(settings: GlobalSettings) {
        // This public variant runs without an explicit transaction, so each delete commits on its
        // own.
        val db = helper.writableDatabase
        enforceRetention(db, settings)
        _version.value += 1
    }

    private fun enforceRetention(db: SQLiteDatabase, settings: GlobalSettings) {
        // Example: retentionDays 7 gives a cutoff of now minus 604,800,000 ms, and rows with ts
        // strictly earlier are removed.
        val cutoff = System.currentTimeMillis() - settings.retentionDays * 24L * 60L * 60L * 1000L
        db.delete(T_EVENTS, "ts < ?", arrayOf(cutoff.toString()))
        // Keeps only the maxEvents rows with the highest ids, i.e. the most recently inserted,
        // whatever their ts.
        db.execSQL(
            "DELETE FROM $T_EVENTS WHERE id NOT IN (SELECT id FROM $T_EVENTS ORDER BY id DESC LIMIT ?)",
            arrayOf(settings.maxEvents),
        )
    }

    fun query(filter: AuditFilter): List<AuditEvent> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        // Free-text search matches a substring of pkg, api or detail; backslash, percent and
        // underscore are escaped so they match literally. Example: "a_b" becomes the pattern
        // "%a\_b%".
        if (filter.query.isNotBlank()) {
            where += "(pkg LIKE ? ESCAPE '\\' OR api LIKE ? ESCAPE '\\' OR detail LIKE ? ESCAPE '\\')"
            val q = "%" + filter.query.trim()
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            args.add(q); args.add(q); args.add(q)
        }
        if (filter.categories.isNotEmpty()) {
            where += "category IN (" + filter.categories.joinToString { "?" } + ")"
            args.addAll(filter.categories.map { it.name })
        }
        if (filter.actions.isNotEmpty()) {
            where += "action IN (" + filter.actions.joinToString { "?" } + ")"
            args.addAll(filter.actions.map { it.name })
        }
        // All filter values are passed as bound arguments; only placeholders and fixed column
        // names go into the SQL text.
        filter.packageName?.let { where += "pkg = ?"; args.add(it) }
        // A since of 0 or below means no lower time bound.
        if (filter.since > 0) { where += "ts >= ?"; args.add(filter.since.toString()) }

        val sql = buildString {
            append("SELECT ts, pkg, pid, category, api, policy, action, outcome, detail, count FROM $T_EVENTS")
            if (where.isNotEmpty()) append(" WHERE ").append(where.joinToString(" AND "))
            // The limit is clamped, so 0 or a negative value returns at most 1 row and anything
            // above 100,000 returns 100,000, newest id first.
            append(" ORDER BY id DESC LIMIT ").append(filter.limit.coerceIn(1, 100_000))
        }
        val out = mutableListOf<AuditEvent>()
        helper.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) out.add(c.toEvent())
        }
        return out
    }

    /** Distinct packages seen in recorded audit events, alphabetically. */
    fun eventPackages(): List<String> {
        val out = mutableListOf<String>()
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT pkg FROM $T_EVENTS ORDER BY pkg", null,
        ).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    fun hookStatus(packageName: String): List<HookStatus> {
        val out = mutableListOf<HookStatus>()
        helper.readableDatabase.rawQuery(
            "SELECT pkg, feature, ok, detail, ts, pid FROM $T_HOOKS WHERE pkg = ?",
            arrayOf(packageName),
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    HookStatus(
                        packageName = c.getString(0),
                        feature = c.getString(1),
                        installed = c.getInt(2) == 1,
                        detail = c.getString(3),
                        timestamp = c.getLong(4),
                        pid = c.getInt(5),
                    ),
                )
            }
        }
        return out
    }

    /**
     * COUNT(*) yields one row; the 0 fallback covers an empty cursor.
     */
    fun count(): Long = helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM $T_EVENTS", null).use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    /**
     * null clears both tables entirely; a package name removes only that package's rows from both.
     */
    fun clear(packageName: String? = null) {
        val db = helper.writableDatabase
        if (packageName == null) {
            db.delete(T_EVENTS, null, null)
            db.delete(T_HOOKS, null, null)
        } else {
            db.delete(T_EVENTS, "pkg = ?", arrayOf(packageName))
            db.delete(T_HOOKS, "pkg = ?", arrayOf(packageName))
        }
        _version.value += 1
    }

    /**
     * Returns (timestamp, category) pairs for all non-SYSTEM events at or after [since].
     * Rows with an unknown category are skipped.
     */
    fun recentEventTimestamps(since: Long): List<Pair<Long, Category>> {
        val out = mutableListOf<Pair<Long, Category>>()
        helper.readableDatabase.rawQuery(
            "SELECT ts, category FROM $T_EVENTS WHERE ts >= ? AND category != 'SYSTEM'",
            arrayOf(since.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                // Unknown category names are dropped here rather than defaulted as toEvent does.
                val category = try { Category.valueOf(c.getString(1)) } catch (_: Exception) { null }
                if (category != null) out += c.getLong(0) to category
            }
        }
        return out
    }

    /** Most recent hook health report timestamp for a package, or null. */
    fun lastHookReportTime(packageName: String): Long? {
        helper.readableDatabase.rawQuery(
            "SELECT MAX(ts) FROM $T_HOOKS WHERE pkg = ?",
            arrayOf(packageName),
        ).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0)
        }
        return null
    }

    /** Most recent hook report time per package. Single query over the whole table. */
    fun allLastHookReportTimes(): Map<String, Long> {
        val out = mutableMapOf<String, Long>()
        helper.readableDatabase.rawQuery(
            "SELECT pkg, MAX(ts) FROM $T_HOOKS GROUP BY pkg", null,
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0)] = c.getLong(1)
        }
        return out
    }

    /**
     * Column indices follow the SELECT order in query; unknown enum names fall back to fixed
     * defaults instead of failing.
     */
    private fun Cursor.toEvent(): AuditEvent = AuditEvent(
        timestamp = getLong(0),
        packageName = getString(1),
        pid = getInt(2),
        category = getString(3).enumOr(Category.SYSTEM),
        api = getString(4),
        policy = getString(5).enumOr(Mode.ALLOW),
        action = getString(6).enumOr(AuditAction.OBSERVED),
        outcome = getString(7).enumOr(Outcome.UNDETERMINED),
        detail = getString(8) ?: "",
        count = getInt(9),
    )

    /**
     * Linear scan over the enum constants with an exact, case-sensitive name match.
     */
    private inline fun <reified E : Enum<E>> String.enumOr(fallback: E): E =
        enumValues<E>().firstOrNull { it.name == this } ?: fallback

    /**
     * Schema version 1; onUpgrade drops both tables, so raising the version discards all stored
     * history.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "audit.db", null, 1) {
        /**
         * onConfigure runs on every open before onCreate or onUpgrade, so WAL applies to each
         * connection.
         */
        override fun onConfigure(db: SQLiteDatabase) { db.enableWriteAheadLogging() }
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE $T_EVENTS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    ts INTEGER NOT NULL, pkg TEXT NOT NULL, pid INTEGER NOT NULL,
                    category TEXT NOT NULL, api TEXT NOT NULL, policy TEXT NOT NULL,
                    action TEXT NOT NULL, outcome TEXT NOT NULL, detail TEXT NOT NULL,
                    count INTEGER NOT NULL DEFAULT 1)""",
            )
            // These indexes serve the ts range filters and the pkg lookups and deletes.
            db.execSQL("CREATE INDEX idx_events_ts ON $T_EVENTS(ts)")
            db.execSQL("CREATE INDEX idx_events_pkg ON $T_EVENTS(pkg)")
            // The composite primary key is what the CONFLICT_REPLACE in insert relies on to
            // overwrite.
            db.execSQL(
                """CREATE TABLE $T_HOOKS (
                    pkg TEXT NOT NULL, feature TEXT NOT NULL, ok INTEGER NOT NULL,
                    detail TEXT NOT NULL, ts INTEGER NOT NULL, pid INTEGER NOT NULL,
                    PRIMARY KEY (pkg, feature))""",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $T_EVENTS")
            db.execSQL("DROP TABLE IF EXISTS $T_HOOKS")
            onCreate(db)
        }
    }

    private companion object {
        const val T_EVENTS = "events"
        const val T_HOOKS = "hook_status"
    }
}
