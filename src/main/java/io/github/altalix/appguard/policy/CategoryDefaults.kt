package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * Default mode for each category.
 *
 * Every category defaults to [Mode.ALLOW].
 */
@Serializable
data class CategoryDefaults(
    val location: Mode = Mode.ALLOW,
    val clipboard: Mode = Mode.ALLOW,
    val identifiers: Mode = Mode.ALLOW,
    val sensors: Mode = Mode.ALLOW,
    val network: Mode = Mode.ALLOW,
    val contacts: Mode = Mode.ALLOW,
    val telephony: Mode = Mode.ALLOW,
)
