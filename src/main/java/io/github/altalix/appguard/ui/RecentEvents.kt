package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.audit.AuditFilter
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category

/**
 * The most recent attempts to use blocked apps (a restriction/simulation),
 * at most 6, with system apps filtered out.
 */
internal suspend fun recentEvents(app: AppGuardApp): List<AuditEvent> =
    app.audit.query(
        AuditFilter(
            categories = Category.entries.filter { it != Category.SYSTEM }.toSet(),
            actions = setOf(AuditAction.RESTRICTED, AuditAction.SIMULATED),
            limit = 6,
        ),
    )
