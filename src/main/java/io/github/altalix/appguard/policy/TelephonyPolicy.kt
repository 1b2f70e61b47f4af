package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** Phone and SIM policy: a [Mode] and, for SIMULATE, the [Carriers] id to report. */
@Serializable
data class TelephonyPolicy(
    val mode: Mode = Mode.DEFAULT,
    val carrier: String = Carriers.DEFAULT,
) {
    companion object {
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT, Mode.SIMULATE)
    }
}
