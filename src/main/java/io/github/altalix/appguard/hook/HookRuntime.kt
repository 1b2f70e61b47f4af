package io.github.altalix.appguard.hook

import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome

/**
 * What every hook of one process shares: the published policy and the audit writer.
 */
class HookRuntime internal constructor(
    private val source: RemotePolicySource,
    val audit: AuditClient,
) {
    /** The policyUpdatedAt of a policy [CrashGuard] suspended at process start, else null. */
    @Volatile internal var suspendedAt: Long? = null

    /** The policy to apply now, or null (none resolves, or it is suspended): hooks then pass through. */
    fun policy(): EffectivePolicy? =
        source.current()?.effective?.takeIf { it.policyUpdatedAt != suspendedAt }

    /** Records one decision at [policy]'s audit level. */
    fun record(
        policy: EffectivePolicy,
        category: Category,
        api: String,
        mode: Mode,
        action: AuditAction,
        outcome: Outcome,
        detail: String,
    ) = audit.record(policy.auditLevel, category, api, mode, action, outcome, detail)
}
