package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * App‑wide defaults & kill‑switch.
 */
@Serializable
data class GlobalSettings(
    /** Master enable/disable switch (the big red button). */
    val masterEnabled: Boolean = true,
    /** Per‑category default modes. */
    val defaults: CategoryDefaults = CategoryDefaults(),
    val auditLevel: AuditLevel = AuditLevel.ACTIONS,
    /** Redact fields flagged sensitive. */
    val redactSensitive: Boolean = true,
    /** Retention window, in days. */
    val retentionDays: Int = 14,
    /** Cap on retained audit events. */
    val maxEvents: Int = 5000,
    /** Notify when a call is restricted (opt‑in). */
    val notifyRestricted: Boolean = false,
) {
    /**
     * The constructor does not check these bounds, so out-of-range values are only caught where
     * they are validated.
     */
    companion object {
        /** The modes offerable as a category default. */
        val DEFAULT_CHOICES: List<Mode> = listOf(Mode.ALLOW, Mode.RESTRICT)

        /** Validation bounds for retentionDays and maxEvents. */
        const val MIN_RETENTION_DAYS = 1
        /**
         * The default retention of 14 days falls inside the 1 to 365 day range.
         */
        const val MAX_RETENTION_DAYS = 365
        /**
         * The default cap of 5000 events falls inside the 100 to 100,000 range.
         */
        const val MIN_MAX_EVENTS = 100
        const val MAX_MAX_EVENTS = 100_000
    }
}
