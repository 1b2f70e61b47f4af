package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** Sensor policy: a [Mode] and the [SensorGroups] ids that RESTRICT hides. */
@Serializable
data class SensorPolicy(
    val mode: Mode = Mode.DEFAULT,
    val restrictedGroups: Set<String> = SensorGroups.DEFAULT_RESTRICTED,
) {
    companion object {
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT)
    }
}
