package io.github.altalix.appguard.policy

import java.util.Calendar
import java.util.TimeZone

/**
 * Time-window math for daily event reports, kept pure (takes an explicit time zone, never the ambient
 * default) so day boundaries are unit-testable without Android.
 */
object ReportMath {
  /** Start of the local calendar day containing [ts], in milliseconds since epoch. */
  fun startOfDay(ts: Long, tz: TimeZone): Long = Calendar.getInstance(tz).apply {
    // Only the time of day is cleared, so the date is the one [ts] falls on in [tz].
    timeInMillis = ts
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
  }.timeInMillis

  /** Start of the first day in a window of [days] local calendar days ending at (and including) the day of [now]. */
  fun windowStart(now: Long, days: Int, tz: TimeZone): Long = Calendar.getInstance(tz).apply {
    timeInMillis = startOfDay(now, tz)
    // Steps back calendar days rather than 86,400,000 ms, so 23- and 25-hour DST days still land
    // on local midnight. With days = 7, today is index 6.
    add(Calendar.DAY_OF_YEAR, -(days - 1))
  }.timeInMillis

  /**
   * Bucket index (0 = the window's first day) for [ts] within the [days]-day window ending at [now].
   * Returns -1 when [ts] is outside the window.
   */
  fun dayIndex(ts: Long, now: Long, days: Int, tz: TimeZone): Int {
    // Compared by exact equality, so [ts] is first normalised to the same local midnight the
    // window days use.
    val dayStart = startOfDay(ts, tz)
    val cal = Calendar.getInstance(tz)
    cal.timeInMillis = windowStart(now, days, tz)
    // No match (before the window, after [now]'s day, or days <= 0) falls through to -1.
    for (i in 0 until days) {
      if (cal.timeInMillis == dayStart) return i
      cal.add(Calendar.DAY_OF_YEAR, 1)
    }
    return -1
  }
}
