package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * Per-app guard configuration, keyed by [packageName].
 *
 * A freshly created policy is disabled and has [auditEnabled] = `true`.
 */
@Serializable
data class AppPolicy(
    val packageName: String,
    val enabled: Boolean = false,
    val location: LocationPolicy = LocationPolicy(),
    val clipboard: ClipboardPolicy = ClipboardPolicy(),
    val identifiers: IdentifierPolicy = IdentifierPolicy(),
    val sensors: SensorPolicy = SensorPolicy(),
    val network: NetworkPolicy = NetworkPolicy(),
    val contacts: ContactsPolicy = ContactsPolicy(),
    val telephony: TelephonyPolicy = TelephonyPolicy(),
    val auditEnabled: Boolean = true,
    val updatedAt: Long = 0L,
    /** Timestamp of the last startup-related change; 0 when unset. */
    val startupChangedAt: Long = 0L,
)
