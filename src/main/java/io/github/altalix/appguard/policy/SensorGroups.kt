package io.github.altalix.appguard.policy

/**
 * Friendly sensor groups for user policy (pure, no framework dependencies). Sensor types are the raw
 * `android.hardware.Sensor.TYPE_*` values.
 */
object SensorGroups {
  /**
   * No type appears in two groups. The uncalibrated variants sit beside their calibrated types,
   * e.g. 16 and 4 in motion, 14 and 2 in compass.
   */
  val ALL: List<SensorGroup> = listOf(
    SensorGroup("motion", "Motion", "Accelerometer, gyroscope, gravity, linear acceleration, rotation vectors, significant motion", setOf(
      1, 4, 9, 10,
      11, 15, 16,
      17, 35
    )),
    SensorGroup("compass", "Compass", "Magnetometer, orientation (heading) and geomagnetic rotation vector", setOf(
      2, 3, 14,
      20
    )),
    SensorGroup("environment", "Environment", "Light, pressure, proximity, humidity, temperature", setOf(
      5, 6, 8, 12, 13
    )),
    SensorGroup("activity", "Activity", "Step counter and step detector", setOf(18, 19)),
    SensorGroup("body", "Body", "Heart rate and heart beat", setOf(21, 31)),
  )

  /** Groups restricted by default: motion and compass. */
  val DEFAULT_RESTRICTED: Set<String> = setOf("motion", "compass")

  /**
   * Linear scan over five groups; an unknown id gives null, which typesOf drops.
   */
  fun byId(id: String): SensorGroup? = ALL.find { it.id == id }

  /** Sensor types covered by [groupIds] (unknown ids ignored). */
  fun typesOf(groupIds: Set<String>): Set<Int> = groupIds.mapNotNull { byId(it) }.flatMap { it.types }.toSet()

  /** Short name for a sensor type, for event labels. */
  fun label(type: Int): String = when (type) {
    // Covers exactly the types in ALL. Any other type falls to "type_N", e.g. 7 gives "type_7".
    1 -> "accelerometer"
    4 -> "gyroscope"
    2 -> "magnetic_field"
    3 -> "orientation"
    9 -> "gravity"
    10 -> "linear_acceleration"
    11 -> "rotation_vector"
    15 -> "game_rotation_vector"
    20 -> "geomagnetic_rotation_vector"
    16 -> "gyroscope_uncalibrated"
    14 -> "magnetic_field_uncalibrated"
    35 -> "accelerometer_uncalibrated"
    5 -> "light"
    6 -> "pressure"
    8 -> "proximity"
    12 -> "relative_humidity"
    13 -> "ambient_temperature"
    21 -> "heart_rate"
    31 -> "heart_beat"
    18 -> "step_detector"
    19 -> "step_counter"
    17 -> "significant_motion"
    else -> "type_$type"
  }
}
