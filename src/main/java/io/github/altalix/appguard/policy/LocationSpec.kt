/*
 * Converts a LocationPolicy into a checked LocationSpec. from passes the policy's raw numbers to
 * validate, which collects every failing rule instead of stopping at the first. It then returns
 * Invalid with all the messages, or Valid with a default accuracy filled in. parsePair is a
 * separate helper that reads a coordinate pair from free text.
 */
package io.github.altalix.appguard.policy

/**
 * Validated location input and the rules used to check it.
 */
data class LocationSpec(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val altitudeMeters: Double?,
) {
    companion object {
        const val MIN_ACCURACY_M: Float = 0.1f
        const val MAX_ACCURACY_M: Float = 10_000f
        const val MIN_ALTITUDE_M: Double = -500.0
        const val MAX_ALTITUDE_M: Double = 10_000.0
        const val DEFAULT_ACCURACY_M: Float = 10f

        fun from(policy: LocationPolicy): Validated<LocationSpec> {
            val errors = validate(
                latitude  = policy.latitude,
                longitude = policy.longitude,
                accuracy  = policy.accuracyMeters,
                altitude  = policy.altitudeMeters,
            )
            if (errors.isNotEmpty()) {
                return Validated.Invalid(errors)
            }
            // Only accuracy gets a default: a policy with null accuracy yields 10 m, while a null
            // altitude stays null in the spec.
            return Validated.Valid(
                LocationSpec(
                    latitude       = policy.latitude,
                    longitude      = policy.longitude,
                    accuracyMeters = policy.accuracyMeters ?: DEFAULT_ACCURACY_M,
                    altitudeMeters = policy.altitudeMeters,
                )
            )
        }

        fun validate(
            latitude: Double,
            longitude: Double,
            accuracy: Float?,
            altitude: Double?,
        ): List<String> {
            val errors = mutableListOf<String>()
            // Range bounds are inclusive, so 90.0 passes and 90.0001 adds the latitude message.
            if (!(latitude.isFinite() && latitude in -90.0..90.0)) {
                errors.add("Latitude must be between -90 and 90.")
            }
            if (!(longitude.isFinite() && longitude in -180.0..180.0)) {
                errors.add("Longitude must be between -180 and 180.")
            }
            // A null accuracy or altitude is accepted here; for example, an accuracy of 0.05 is
            // rejected.
            if (accuracy != null && !(accuracy.isFinite() && accuracy in MIN_ACCURACY_M..MAX_ACCURACY_M)) {
                errors.add("Accuracy must be between 0.1 and 10000 meters.")
            }
            if (altitude != null && !(altitude.isFinite() && altitude in MIN_ALTITUDE_M..MAX_ALTITUDE_M)) {
                errors.add("Altitude must be between -500 and 10000 meters.")
            }
            return errors
        }

        /**
         * Parses two numbers separated by commas, spaces or semicolons;
         * returns null unless exactly two non-empty numeric parts are found.
         */
        fun parsePair(text: String): Pair<Double, Double>? {
            // Dropping empty parts lets repeated separators pass: "12.5, ;40" gives 12.5 to 40.0,
            // while "1 2 3" gives null.
            val parts = text.split(',', ' ', ';').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size != 2) return null
            val a = parts[0].toDoubleOrNull() ?: return null
            val b = parts[1].toDoubleOrNull() ?: return null
            return a to b
        }
    }
}
