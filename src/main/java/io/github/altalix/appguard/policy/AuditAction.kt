package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** What a hook did with a decision, as recorded in an [AuditEvent]. */
@Serializable
enum class AuditAction {
    /**
     * Serialized by name, so renaming a constant makes stored batches undecodable.
     */
    OBSERVED,

    RESTRICTED,

    SIMULATED,

    HOOK_INSTALLED,

    HOOK_FAILED,

    HOOK_ERROR,
}
