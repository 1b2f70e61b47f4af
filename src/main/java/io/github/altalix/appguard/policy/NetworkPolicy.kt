package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** Wi-Fi identity policy. */
@Serializable
data class NetworkPolicy(
    val mode: Mode = Mode.DEFAULT,
) {
    companion object {
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT, Mode.SIMULATE)
    }
}
