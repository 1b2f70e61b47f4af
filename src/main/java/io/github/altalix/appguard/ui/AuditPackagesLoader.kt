package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp

import kotlinx.coroutines.CoroutineScope

/** Loads the packages that have audit events. */
private class AuditPackagesLoader(private val app: AppGuardApp) {
    /**
     * Suspends until the audit store answers and returns its package list unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<String> = app.audit.eventPackages()
}
