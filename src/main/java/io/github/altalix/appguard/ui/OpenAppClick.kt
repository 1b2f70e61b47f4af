package io.github.altalix.appguard.ui

import io.github.altalix.appguard.policy.AuditEvent

/**
 * A named class lets remember cache one handler per event.
 */
private class OpenAppClick(
    private val onOpenApp: (String) -> Unit,
    private val event: AuditEvent,
) : () -> Unit {
    override fun invoke() {
        // Only the package name reaches the callback, not the whole event.
        onOpenApp(event.packageName)
    }
}
