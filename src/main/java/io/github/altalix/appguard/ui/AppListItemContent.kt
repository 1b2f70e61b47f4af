/*
 * Renders one row of the app list by index. It looks up the app's policy in the shared config
 * state and derives three values from it: whether a restart is needed, whether the row is
 * selected, and which categories are active. Those values feed the ListItem slot composables.
 * Selection state and the open callback are shared from outside, so clicks route through
 * openAppAction.
 */
package io.github.altalix.appguard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import io.github.altalix.appguard.apps.InstalledApp
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.PolicySummary
import io.github.altalix.appguard.policy.RestartAdvisor

internal class AppListItemContent(
    private val items: List<InstalledApp>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val onOpenApp: (InstalledApp) -> Unit,
    private val config: State<ConfigState>,
    private val hookTimes: State<Map<String, Long>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the bounds of items, or this throws.
        val app = items[index]
        // The policy is null for packages with no entry, so needsRestart stays false without
        // calling RestartAdvisor.
        val policy = config.value.policies[app.packageName]
        val needsRestart =
            policy != null &&
                RestartAdvisor.needsRestart(policy, hookTimes.value[app.packageName])
        val isSelected = selected.value.contains(app.packageName)
        val activeCats =
            PolicySummary.activeCategories(
                app.packageName,
                policy,
                config.value.global,
            )
        val handleClick: () -> Unit =
            remember(selecting, selected, isSelected, app, onOpenApp) {
                openAppAction(isSelected, app, onOpenApp, selecting, selected)
            }
        ListItem(
            headlineContent = { AppListItemHeadline(app) },
            supportingContent = { AppListItemSupporting(app, activeCats) },
            leadingContent = { AppListItemLeading(isSelected, app, selecting) },
            trailingContent = { AppListItemTrailing(needsRestart, app, policy, activeCats, config) },
            modifier = Modifier.clickable(onClick = handleClick),
        )
    }
}
