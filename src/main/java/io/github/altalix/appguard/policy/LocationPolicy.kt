package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * Location policy for a package: a [Mode] plus the coordinates and optional
 * accuracy and altitude that go with it.
 */
@Serializable
data class LocationPolicy(
    val mode: Mode = Mode.DEFAULT,
    /**
     * Latitude in decimal degrees.
     */
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyMeters: Float? = null,
    val altitudeMeters: Double? = null,
) {
    companion object {
        /**
         * Fixed order of the four offered modes; a default-constructed policy is DEFAULT at
         * latitude and longitude 0.0.
         */
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT, Mode.SIMULATE)
    }
}
