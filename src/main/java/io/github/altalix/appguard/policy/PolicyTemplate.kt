package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * A reusable, named set of restriction settings, identified by a stable [id].
 * Fields left out of the serialized form fall back to the defaults below.
 */
@Serializable
data class PolicyTemplate(
    val id: String,
    val name: String,
    val location: Mode = Mode.DEFAULT,
    val clipboard: Mode = Mode.DEFAULT,
    val sensors: Mode = Mode.DEFAULT,
    val sensorGroups: Set<String> = SensorGroups.DEFAULT_RESTRICTED,
    val network: Mode = Mode.DEFAULT,
    val contacts: Mode = Mode.DEFAULT,
    val contactSources: Set<String> = ContactSources.DEFAULT_RESTRICTED,
    val telephony: Mode = Mode.DEFAULT,
    val auditEnabled: Boolean = true,
    /** Whether this is a built-in template rather than a custom one. */
    val builtIn: Boolean = false,
)
