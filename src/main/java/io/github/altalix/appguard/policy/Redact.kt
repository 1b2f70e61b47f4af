package io.github.altalix.appguard.policy

import java.util.Locale

/**
 * Event-value redaction: when [redact] is set, the actual values an event carries are replaced by
 * [PLACEHOLDER]. Pure functions, no framework.
 */
object Redact {
  const val PLACEHOLDER = "[redacted]"

  /**
   * Locale.US forces a '.' decimal separator; two decimals, e.g. 12.3456, -7.891 gives
   * "12.35,-7.89".
   */
  fun coordinates(lat: Double, lon: Double, redact: Boolean): String = if (redact) PLACEHOLDER else "%.2f,%.2f".format(Locale.US, lat, lon)

  /** Redact a free-text [value] (identifier, clipboard URL, contact…). Null becomes the placeholder; otherwise truncated to 64 characters. */
  fun value(value: String?, redact: Boolean): String = if (redact || value == null) PLACEHOLDER else value.take(64)
}
