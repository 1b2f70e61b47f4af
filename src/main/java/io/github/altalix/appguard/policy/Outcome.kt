package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** Whether the action an [AuditEvent] records took effect. */
@Serializable
enum class Outcome { SUCCEEDED, FAILED, UNDETERMINED }
