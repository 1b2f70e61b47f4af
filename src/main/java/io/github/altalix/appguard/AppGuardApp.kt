package io.github.altalix.appguard

import android.app.Application
import io.github.altalix.appguard.apps.InstalledAppsRepository
import io.github.altalix.appguard.audit.AuditRepository
import io.github.altalix.appguard.config.PolicyRepository
import io.github.altalix.appguard.service.NotificationHelper

/**
 * Minimal manual service locator. Repositories are created lazily on first access.
 * No DI framework: the dependency graph is small and explicit.
 */
class AppGuardApp : Application() {
    val policies: PolicyRepository by lazy { PolicyRepository(this) }
    val audit: AuditRepository by lazy { AuditRepository(this) }
    val apps: InstalledAppsRepository by lazy { InstalledAppsRepository(this) }

    override fun onCreate() {
        super.onCreate()
        // The notification channel is created at startup so that notifications posted later always
        // have a channel to use.
        NotificationHelper.createChannel(this)
        // Accessing policies here creates the lazy repository at startup instead of on first use.
        policies.republish()
    }
}
