package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * Identifier policy: the Android ID and the device model fields, each with its own [Mode]; under
 * SIMULATE the Build fields come from [deviceProfile] (a [DeviceProfiles] id).
 */
@Serializable
data class IdentifierPolicy(
    val androidId: Mode = Mode.DEFAULT,
    val deviceInfo: Mode = Mode.DEFAULT,
    val deviceProfile: String = DeviceProfiles.DEFAULT,
) {
    companion object {
        /** Modes supported by both identifier fields. */
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.SIMULATE)
    }
}
