package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * Clipboard policy, holding a single [Mode] that defaults to [Mode.DEFAULT].
 */
@Serializable
data class ClipboardPolicy(
    val mode: Mode = Mode.DEFAULT,
) {
    /**
     * The list includes DEFAULT, so the mode field's initial value is always supported.
     */
    companion object {
        /** Modes supported by this policy. */
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT)
    }
}
