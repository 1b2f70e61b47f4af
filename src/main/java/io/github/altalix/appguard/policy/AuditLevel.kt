package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** How much the hooks record: nothing, only restrictions and simulations, or every observed call too. */
@Serializable
enum class AuditLevel { OFF, ACTIONS, VERBOSE }
