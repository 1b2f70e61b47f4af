package io.github.altalix.appguard.audit

import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category

/** Criteria for selecting audit events. Pure data; no storage dependency. */
data class AuditFilter(
    val query: String = "",
    val categories: Set<Category> = emptySet(),
    val packageName: String? = null,
    val actions: Set<AuditAction> = emptySet(),
    val since: Long = 0L,
    val limit: Int = 500,
)
