/*
 * Builds the searchable installed-app list, where each row either opens an app's policy or, in
 * selection mode, joins a set that bulk actions act on. The screen collects the policy config and
 * an audit version as state, loads the apps once, and reloads last hook report times whenever that
 * version changes. Search text, the type filter and the selection survive recreation through
 * rememberSaveable, while the template dialog flag does not. Each row gets the shared config, hook
 * times and selection, and reports selection changes back through a callback that replaces the
 * whole set. Every bulk action clears the selection and leaves selection mode afterwards.
 */
package io.github.altalix.appguard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.altalix.appguard.apps.InstalledApp
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.PolicySummary
import io.github.altalix.appguard.policy.RestartAdvisor
import io.github.altalix.appguard.policy.Templates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the filtered app list; onOpenApp receives the package name of a row tapped outside
 * selection mode.
 */
@Composable
fun AppListScreen(modifier: Modifier, onOpenApp: (String) -> Unit) {
    val app = appGuard()
    val config by app.policies.state.collectAsStateWithLifecycle()
    // A change in this audit version is the only key that reloads hookTimes below.
    val version by app.audit.version.collectAsStateWithLifecycle()

    // Stays null until the load finishes, which is how the spinner branch below tells loading
    // apart from an empty result.
    val apps by produceState<List<InstalledApp>?>(initialValue = null) {
        value = app.apps.load()
    }

    // Keyed on version, so each new audit version reruns the query off the main thread; a failing
    // query yields an empty map, so rows simply lack hook times.
    val hookTimes by produceState<Map<String, Long>>(emptyMap(), version) {
        value =
            withContext(Dispatchers.IO) {
                runCatching { app.audit.allLastHookReportTimes() }.getOrDefault(emptyMap())
            }
    }

    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(AppFilter.USER) }

    // Bulk selection state
    var bulkMode by rememberSaveable { mutableStateOf(false) }
    // Holds package names, not apps, so a selection can outlive filtering and rows match it by
    // package name.
    var selected by rememberSaveable { mutableStateOf(setOf<String>()) }
    // Plain remember, so unlike the selection this flag resets to closed after recreation.
    var showTemplatePicker by remember { mutableStateOf(false) }

    Column(modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search apps") },
            singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear search")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp),
        )
        // Turning the Select chip off also clears the selection, so leaving selection mode never
        // keeps hidden picks.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Select toggle chip
            FilterChip(
                selected = bulkMode,
                onClick = {
                    bulkMode = !bulkMode
                    if (!bulkMode) selected = emptySet()
                },
                label = { Text("Select") },
            )
            AppFilter.entries.forEach { f ->
                FilterChip(
                    selected = filter == f,
                    onClick = { filter = f },
                    label = { Text(f.label) },
                )
            }
        }

        // Column is inline, so this return leaves AppListScreen entirely; the template dialog
        // further down is not composed while apps load.
        if (apps == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return
        }

        // An app must pass both the type filter and the query; POLICY keeps only packages that
        // have an entry in config.policies.
        val visible =
            apps.orEmpty().filter { a ->
                val hasPolicy = a.packageName in config.policies
                val typeOk =
                    when (filter) {
                        AppFilter.ALL -> true
                        AppFilter.USER -> !a.isSystem
                        AppFilter.SYSTEM -> a.isSystem
                        AppFilter.POLICY -> hasPolicy
                    }
                // The query is trimmed and lowercased and matched as a substring of label or
                // package name: " Cam " matches label "Camera" or a package containing "cam".
                val q = query.trim().lowercase()
                typeOk &&
                    (
                        q.isEmpty() ||
                            a.label.lowercase().contains(q) ||
                            a.packageName.lowercase().contains(q)
                    )
            }

        // Select-all / deselect-all row + bulk action buttons
        if (bulkMode) {
            // Select all and deselect all only consider the apps visible under the current filter
            // and query.
            val allVisible = visible.map { it.packageName }.toSet()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Replaces rather than merges: with {a, x} selected and {a, b} visible, the tap
                // gives {a, b} and drops x; when every visible app is already selected the whole
                // set is cleared.
                TextButton(onClick = { selected = if (selected.containsAll(allVisible)) emptySet() else allVisible }) {
                    Text(if (selected.containsAll(allVisible)) "Deselect all" else "Select all")
                }
                Spacer(Modifier.weight(1f))
                Text(
                    "${selected.size} selected",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // All three bulk buttons stay disabled while nothing is selected.
                OutlinedButton(
                    onClick = {
                        app.policies.bulkSetEnabled(selected.toList(), true)
                        selected = emptySet()
                        bulkMode = false
                    },
                    enabled = selected.isNotEmpty(),
                ) { Text("Enable all") }
                OutlinedButton(
                    onClick = {
                        app.policies.bulkSetEnabled(selected.toList(), false)
                        selected = emptySet()
                        bulkMode = false
                    },
                    enabled = selected.isNotEmpty(),
                ) { Text("Disable all") }
                OutlinedButton(
                    onClick = { showTemplatePicker = true },
                    enabled = selected.isNotEmpty(),
                ) { Text("Apply template") }
            }
        }

        // With visible empty, the list is replaced by an empty state, and this return also skips
        // the template dialog.
        if (visible.isEmpty()) {
            // Query "maps" under SYSTEM gives "Nothing matches "maps" in system apps."; an empty
            // query gives "No system apps to show.".
            val shown = query.trim()
            EmptyState(
                Icons.Filled.Search,
                title = "No matching apps",
                subtitle =
                    if (shown.isNotEmpty()) {
                        "Nothing matches \"$shown\" in ${filter.label.lowercase()}."
                    } else {
                        "No ${filter.label.lowercase()} to show."
                    },
            )
            return
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // Package names serve as item keys, so they must be unique within visible.
            items(visible, key = { it.packageName }) { installed ->
                AppListItem(
                    app = installed,
                    config = config,
                    hookTimes = hookTimes,
                    bulkMode = bulkMode,
                    selected = selected,
                    onSelectedChange = { selected = it },
                    onOpenApp = onOpenApp,
                )
            }
        }
    }

    // Template picker dialog for bulk apply
    if (showTemplatePicker) {
        // The dialog lists whatever Templates.all returns for the stored templates; tapping one
        // applies it to the current selection.
        val tplList = Templates.all(config.templates)
        AlertDialog(
            onDismissRequest = { showTemplatePicker = false },
            title = { Text("Apply template to ${selected.size} apps") },
            text = {
                Column {
                    for (t in tplList) {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Runs with the selection as it stands when tapped, then
                                        // closes the dialog and ends selection mode.
                                        app.policies.bulkApplyTemplate(selected.toList(), t)
                                        showTemplatePicker = false
                                        selected = emptySet()
                                        bulkMode = false
                                    }
                                    .padding(vertical = 10.dp),
                        ) { Text(t.name, style = MaterialTheme.typography.bodyLarge) }
                    }
                    // Shown beneath the loop, so it only appears when there is nothing to pick.
                    if (tplList.isEmpty()) {
                        Text(
                            "No templates yet. Save one from a policy editor.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showTemplatePicker = false }) { Text("Cancel") }
            },
        )
    }
}

/** Which installed apps the list shows; the first entry is the default. */
enum class AppFilter(val label: String) {
    /**
     * Declaration order sets the order of the filter chips.
     */
    USER("User apps"),
    SYSTEM("System apps"),
    ALL("All apps"),
    POLICY("With policy"),
}

/**
 * One app row: a tap selects or deselects it in [bulkMode], else opens its policy through
 * [onOpenApp].
 */
@Composable
fun AppListItem(
    app: InstalledApp,
    config: ConfigState,
    hookTimes: Map<String, Long>,
    bulkMode: Boolean,
    selected: Set<String>,
    onSelectedChange: (Set<String>) -> Unit,
    onOpenApp: (String) -> Unit,
) {
    // A null policy means this package has no entry, which also rules out a restart hint.
    val policy = config.policies[app.packageName]
    // The last hook report time may be null when the audit has none for this package.
    val needsRestart = policy != null && RestartAdvisor.needsRestart(policy, hookTimes[app.packageName])
    val isSelected = app.packageName in selected
    val activeCats = PolicySummary.activeCategories(app.packageName, policy, config.global)
    // Leading and trailing slots get State wrappers via rememberUpdatedState, so they read the
    // latest bulkMode and config.
    ListItem(
        headlineContent = { AppListItemHeadline(app) },
        supportingContent = { AppListItemSupporting(app, activeCats) },
        leadingContent = { AppListItemLeading(isSelected, app, rememberUpdatedState(bulkMode)) },
        trailingContent = { AppListItemTrailing(needsRestart, app, policy, activeCats, rememberUpdatedState(config)) },
        modifier = Modifier.clickable {
            // Selection replaces the set: with {a} selected, tapping b sends {a, b}, and tapping a
            // sends {}.
            if (!bulkMode) onOpenApp(app.packageName)
            else onSelectedChange(if (isSelected) selected - app.packageName else selected + app.packageName)
        },
    )
}

@Composable
internal fun AppListItemHeadline(app: InstalledApp) {
    // Long labels are cut to one line with an ellipsis.
    Text(app.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The package, then the protected reason or else the categories the policy limits. */
@Composable
internal fun AppListItemSupporting(app: InstalledApp, activeCats: List<Category>) {
    Column {
        Text(app.packageName, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A protected reason wins over categories; otherwise labels join with ", ", and an empty
        // list yields an empty note, which hides the second line.
        val note = app.protectedReason ?: activeCats.joinToString { it.label }
        if (note.isNotEmpty()) {
            Text(
                note,
                style = MaterialTheme.typography.labelMedium,
                color = if (app.protectedReason != null) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** A checkbox while selecting, else the app's icon. */
@Composable
internal fun AppListItemLeading(isSelected: Boolean, app: InstalledApp, selecting: State<Boolean>) {
    // onCheckedChange is null, so the checkbox only mirrors the state and the row's own click does
    // the toggling.
    if (selecting.value) Checkbox(checked = isSelected, onCheckedChange = null)
    else AppIcon(app.packageName, 40.dp)
}

/** The policy's state; a restart hint wins over it, and a protected app shows only that. */
@Composable
internal fun AppListItemTrailing(
    needsRestart: Boolean,
    app: InstalledApp,
    policy: AppPolicy?,
    activeCats: List<Category>,
    config: State<ConfigState>,
) {
    // Branch order sets precedence: a protected app that also needs a restart shows "Protected",
    // and a disabled policy shows "Off" even when the master switch is off.
    when {
        app.protectedReason != null -> StatusPill("Protected", Tone.NEUTRAL)
        needsRestart -> StatusPill("Restart app", Tone.WARN)
        // Apps without a policy show no pill.
        policy == null -> Unit
        !policy.enabled -> StatusPill("Off", Tone.NEUTRAL)
        // An enabled policy with the master switch off shows "Paused"; otherwise two limited
        // categories give "2 limited" and none gives "On".
        !config.value.global.masterEnabled -> StatusPill("Paused", Tone.WARN)
        else -> StatusPill(if (activeCats.isEmpty()) "On" else "${activeCats.size} limited", Tone.GOOD)
    }
}

/** A tap toggles the app in [selected] while [selecting], else opens it. */
internal fun openAppAction(
    isSelected: Boolean,
    app: InstalledApp,
    onOpenApp: (InstalledApp) -> Unit,
    selecting: State<Boolean>,
    selected: MutableState<Set<String>>,
): () -> Unit = {
    if (!selecting.value) onOpenApp(app)
    else selected.value = if (isSelected) selected.value - app.packageName else selected.value + app.packageName
}
