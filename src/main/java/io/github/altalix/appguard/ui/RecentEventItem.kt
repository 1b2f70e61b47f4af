package io.github.altalix.appguard.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.altalix.appguard.policy.AuditEvent

private class RecentEventItem(
    private val items: List<AuditEvent>,
    private val onOpenApp: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // Keyed on both the callback and the event, so a new handler is built only when either one
        // changes.
        val onClick = remember(onOpenApp, event) { OpenAppClick(onOpenApp, event) }
        RecentEventRow(event, onClick)
    }
}
