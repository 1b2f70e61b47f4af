package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** Contacts policy: a [Mode] and the [ContactSources] ids that RESTRICT empties. */
@Serializable
data class ContactsPolicy(
    val mode: Mode = Mode.DEFAULT,
    val restrictedSources: Set<String> = ContactSources.DEFAULT_RESTRICTED,
) {
    companion object {
        val SUPPORTED_MODES: List<Mode> = listOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT)
    }
}
