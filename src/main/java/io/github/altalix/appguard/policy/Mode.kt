package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** What a policy does with one category. [DEFAULT] takes the category's global default. */
@Serializable
enum class Mode { DEFAULT, ALLOW, RESTRICT, SIMULATE }
