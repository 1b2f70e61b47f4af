package io.github.altalix.appguard.policy

/**
 * A sensor group: a named set of sensor types that can be restricted together.
 * [types] are the raw `android.hardware.Sensor.TYPE_*` ints.
 */
data class SensorGroup(val id: String, val label: String, val description: String, val types: Set<Int>)
