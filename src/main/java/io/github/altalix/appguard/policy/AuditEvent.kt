package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * One audited hook decision: which package and process made the call, the
 * category and API involved, the mode in force, and what was done.
 */
@Serializable
data class AuditEvent(
    val timestamp: Long,
    val packageName: String,
    val pid: Int,
    val category: Category,
    /** The hooked API. */
    val api: String,
    /** The mode the decision ran under. */
    val policy: Mode,
    val action: AuditAction,
    val outcome: Outcome,
    /** Action-specific detail; empty when the action needs none. Capped by the codec. */
    val detail: String = "",
    /** How many identical decisions this row stands for. */
    val count: Int = 1,
)
