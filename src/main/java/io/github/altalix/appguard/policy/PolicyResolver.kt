package io.github.altalix.appguard.policy

import java.security.MessageDigest

/**
 * Turns a saved [AppPolicy] and the [GlobalSettings] into the [EffectivePolicy] the hooks apply.
 * Pure, no framework, so app and module resolve alike.
 */
object PolicyResolver {

    /**
     * Null for a protected package, no policy, a disabled policy or the master switch off. Else
     * each DEFAULT takes the category's global default, and every saved value the engine cannot
     * enforce is named in [Resolution.issues] and replaced by its fallback.
     */
    fun resolve(packageName: String, policy: AppPolicy?, global: GlobalSettings): Resolution? {
        if (ProtectedPackages.isProtected(packageName)) return null
        if (policy == null || !policy.enabled || !global.masterEnabled) return null
        val issues = mutableListOf<String>()
        val d = global.defaults
        fun mode(name: String, saved: Mode, supported: List<Mode>, default: Mode): Mode {
            // A global default the category cannot enforce (or DEFAULT itself) falls back to ALLOW.
            val fallback = if (default != Mode.DEFAULT && default in supported) default else Mode.ALLOW
            if (saved !in supported) issues += "$name: ${saved.name} is not supported; the default applies."
            return if (saved == Mode.DEFAULT || saved !in supported) fallback else saved
        }
        val location = policy.location
        val spec = when (val v = LocationSpec.from(location)) {
            is Validated.Valid -> v.value
            is Validated.Invalid -> null.also { issues += v.errors.map { "Simulated location: $it" } }
        }
        val profile = DeviceProfiles.byId(policy.identifiers.deviceProfile) ?: run {
            issues += "Unknown device profile \"${policy.identifiers.deviceProfile}\"; ${DeviceProfiles.DEFAULT} applies."
            DeviceProfiles.byId(DeviceProfiles.DEFAULT)!!
        }
        val carrier = Carriers.byId(policy.telephony.carrier) ?: run {
            issues += "Unknown carrier \"${policy.telephony.carrier}\"; ${Carriers.DEFAULT} applies."
            Carriers.byId(Carriers.DEFAULT)!!
        }
        val seed = MessageDigest.getInstance("SHA-256").digest(packageName.toByteArray(Charsets.UTF_8))
        fun hex(from: Int, to: Int) = (from until to).joinToString("") { "%02x".format(seed[it]) }
        // The first BSSID octet is made locally administered (bit 1 set) and unicast (bit 0 clear).
        val bssid = (8 until 14).joinToString(":") { if (it == 8) "%02x".format((seed[8].toInt() or 0x02) and 0xfe) else hex(it, it + 1) }
        val effective = EffectivePolicy(
            packageName = packageName,
            policyUpdatedAt = policy.updatedAt,
            location = mode("Location", location.mode, LocationPolicy.SUPPORTED_MODES, d.location),
            clipboard = mode("Clipboard", policy.clipboard.mode, ClipboardPolicy.SUPPORTED_MODES, d.clipboard),
            androidId = mode("Android ID", policy.identifiers.androidId, IdentifierPolicy.SUPPORTED_MODES, d.identifiers),
            deviceInfo = mode("Device info", policy.identifiers.deviceInfo, IdentifierPolicy.SUPPORTED_MODES, d.identifiers),
            sensors = mode("Sensors", policy.sensors.mode, SensorPolicy.SUPPORTED_MODES, d.sensors),
            network = mode("Wi-Fi", policy.network.mode, NetworkPolicy.SUPPORTED_MODES, d.network),
            contacts = mode("Contacts", policy.contacts.mode, ContactsPolicy.SUPPORTED_MODES, d.contacts),
            telephony = mode("Phone & SIM", policy.telephony.mode, TelephonyPolicy.SUPPORTED_MODES, d.telephony),
            simulatedLocation = spec,
            restrictedSensorTypes = SensorGroups.typesOf(policy.sensors.restrictedGroups),
            restrictedContactAuthorities = ContactSources.authoritiesOf(policy.contacts.restrictedSources),
            syntheticSsid = "WLAN-" + hex(14, 16).uppercase(),
            syntheticBssid = bssid,
            syntheticAndroidId = hex(0, 8),
            deviceProfile = profile,
            carrier = carrier,
            redact = global.redactSensitive,
            auditLevel = if (policy.auditEnabled) global.auditLevel else AuditLevel.OFF,
        )
        return Resolution(effective, issues)
    }
}
