package io.github.altalix.appguard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.altalix.appguard.policy.AuditEvent

/**
 * Draws one audit row per index and writes the tapped event into the shared selection state.
 */
class AuditItemContent(
    private val items: List<AuditEvent>,
    private val selectedDelegateInlined: MutableState<AuditEvent?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val items = items
        // The index comes from the lazy list and must be below items.size.
        val event = items[index]
        // A tap anywhere on the row sets the selection to this event. A second tap sets it again
        // and never clears it.
        ListItem(
            headlineContent = {
                Column(Modifier.padding(vertical = 4.dp)) {
                    // Middle ellipsis keeps both ends of a long path visible on a single line.
                    Text(
                        text = event.path,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                }
            },
            supportingContent = {
                Text(
                    text = if (event.source == AuditEvent.SOURCE_CONTENT) {
                        "Content · ${event.caller}"
                    } else {
                        // Only content-source events get the "Content · " prefix. Every other
                        // source shows the caller as is.
                        event.caller
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            overlineContent = {
                Text(
                    text = event.packageName,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            leadingContent = {
                Icon(
                    imageVector = iconFor(event.source),
                    contentDescription = null,
                    tint = tintFor(event.source),
                    modifier = Modifier.size(22.dp),
                )
            },
            trailingContent = { VerdictBadge(event.level) },
            modifier = Modifier.clickable { selectedDelegateInlined.value = event },
        )
    }
}
