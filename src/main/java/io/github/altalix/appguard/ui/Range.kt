package io.github.altalix.appguard.ui

/**
 * millis is the window length, e.g. DAY = 24 × 3,600,000 = 86,400,000.
 */
private enum class Range(val label: String, val millis: Long) {
    HOUR("1 h", 3_600_000L),
    DAY("24 h", 86_400_000L),
    WEEK("7 days", 604_800_000L),
    ALL("All", 0L),
}
