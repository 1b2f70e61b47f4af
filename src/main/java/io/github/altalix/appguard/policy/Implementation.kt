package io.github.altalix.appguard.policy

/** How far a [Feature] is implemented and checked. */
enum class Implementation { VERIFIED, UNVERIFIED, NOT_IMPLEMENTED }
