package io.github.altalix.appguard.policy

/**
 * A resolved policy, as the hooks read it: every mode is concrete (never [Mode.DEFAULT]) and the
 * values each hook needs are precomputed.
 */
data class EffectivePolicy(
    val packageName: String,
    /** The saved policy's [AppPolicy.updatedAt]; the crash guard's suspension lasts until it changes. */
    val policyUpdatedAt: Long,
    val location: Mode,
    val clipboard: Mode,
    val androidId: Mode,
    val deviceInfo: Mode,
    val sensors: Mode,
    val network: Mode,
    val contacts: Mode,
    val telephony: Mode,
    /** The validated coordinates to report under SIMULATE; null when the saved ones are invalid. */
    val simulatedLocation: LocationSpec?,
    val restrictedSensorTypes: Set<Int>,
    val restrictedContactAuthorities: Set<String>,
    /** Stable synthetic Wi-Fi name and BSSID, from the package's identity seed. */
    val syntheticSsid: String?,
    val syntheticBssid: String?,
    /** Stable synthetic Android ID (16 hex digits), from the package's identity seed. */
    val syntheticAndroidId: String,
    val deviceProfile: DeviceProfile,
    val carrier: Carrier,
    val redact: Boolean,
    val auditLevel: AuditLevel,
)
