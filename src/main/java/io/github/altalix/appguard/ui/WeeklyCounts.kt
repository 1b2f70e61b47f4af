package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.ReportMath
import java.util.TimeZone

/**
 * Event counts for the last 7 days, bucketed per day with the
 * [io.github.altalix.appguard.policy.ReportMath] helpers.
 * Returns all zeros when there were no events.
 */
internal suspend fun weeklyCounts(app: AppGuardApp, tz: TimeZone): IntArray {
    // The clock is read once, so the window start and every day index use the same instant.
    val now = System.currentTimeMillis()
    val bars = IntArray(REPORT_DAYS)
    for ((epochMillis, _) in app.audit.recentEventTimestamps(ReportMath.windowStart(now, REPORT_DAYS, tz))) {
        val i = ReportMath.dayIndex(epochMillis, now, REPORT_DAYS, tz)
        // A timestamp whose day index falls outside 0..6 is dropped.
        if (i in bars.indices) bars[i]++
    }
    return bars
}
