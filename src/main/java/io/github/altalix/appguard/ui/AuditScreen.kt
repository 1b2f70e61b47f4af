/*
 * Shows the audit log as a filterable list, with a detail dialog for a tapped event, export to a
 * user-chosen document and deletion of stored events. Search text, category chips, time range,
 * action and package filters are held as Compose state and passed as keys to produceState, so any
 * change reruns loadEvents on Dispatchers.IO. The audit store's version flow is also a key, so the
 * event list and the package menu reload whenever that value changes. Export and delete read the
 * same filter values: export goes through auditFilter with no row limit, and delete uses only the
 * chosen package. Export results reach the user through a snackbar.
 */
package io.github.altalix.appguard.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.audit.AuditFilter
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.PolicySchema
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each filter change causes a recomposition that restarts the matching producers. All dialogs and
 * menus are driven by boolean or nullable state declared here.
 */
@Composable
fun AuditScreen(modifier: Modifier) {
    val app = appGuard()
    // The context is passed into exportToUri, which needs its contentResolver to open the chosen
    // document.
    val context = LocalContext.current
    // The value itself is never shown; it only serves as a produceState key so that both lists
    // reload when it changes.
    val version by app.audit.version.collectAsStateWithLifecycle()
    // query, range, action and pkg use rememberSaveable and survive configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // categories uses plain remember, so the chip selection is lost on a configuration change,
    // unlike the other filters.
    var categories by remember { mutableStateOf<Set<Category>>(emptySet()) }
    var range by rememberSaveable { mutableStateOf(Range.ALL) }
    var action by rememberSaveable { mutableStateOf(ActionFilter.ANY) }
    var pkg by rememberSaveable { mutableStateOf<String?>(null) }
    var showPackageMenu by remember { mutableStateOf(false) }
    var showExportMenu by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // A non-null value opens the detail dialog for that event, and setting it back to null closes
    // the dialog.
    var selected by remember { mutableStateOf<AuditEvent?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Any change to a key cancels the running producer and starts a new one, so a slow earlier
    // query cannot overwrite a newer result. Until the first load finishes the value is an empty
    // list, so the empty-state text shows briefly.
    val events by produceState(emptyList<AuditEvent>(), version, query, categories, range, action, pkg) {
        value = withContext(Dispatchers.IO) {
            loadEvents(app, query, categories, pkg, action, range)
        }
    }
    // Keyed only on version, so changing the filters does not reload the package menu.
    val packages by produceState(emptyList<String>(), version) {
        value = withContext(Dispatchers.IO) { loadPackages(app) }
    }
    // CreateDocument lets the user pick where the file goes. The callback gets a null uri when the
    // picker is cancelled.
    val jsonLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        exportEvents(scope, snackbar, app, context, query, categories, pkg, action, range, uri, false)
    }
    // Same as the JSON launcher except that the final argument selects CSV output.
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        exportEvents(scope, snackbar, app, context, query, categories, pkg, action, range, uri, true)
    }
    // Recomputed on every recomposition, to minute resolution. Locale.US keeps the digits ASCII in
    // the suggested file names.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Search") },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            // The clear button only appears while there is text to clear.
                            IconButton(onClick = { query = "" }) {
                                Icon(Icons.Outlined.Close, contentDescription = "Clear")
                            }
                        }
                    },
                )
                // The Box anchors the dropdown menu to the overflow button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { showExportMenu = true }) {
                        Icon(Icons.Outlined.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = showExportMenu, onDismissRequest = { showExportMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("Export as JSON") },
                            onClick = {
                                showExportMenu = false
                                jsonLauncher.launch("appguard-audit-$stamp.json")
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Export as CSV") },
                            onClick = {
                                showExportMenu = false
                                csvLauncher.launch("appguard-audit-$stamp.csv")
                            },
                        )
                        // This item does not delete anything by itself; it only opens the
                        // confirmation dialog below.
                        DropdownMenuItem(
                            text = { Text("Delete events") },
                            onClick = {
                                showExportMenu = false
                                showDeleteDialog = true
                            },
                            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The categories are multi-select: a tap adds the category to the set if it is
                // absent, or removes it if present.
                for (cat in Category.entries) {
                    FilterChip(
                        selected = cat in categories,
                        onClick = {
                            categories = if (cat in categories) categories - cat else categories + cat
                        },
                        label = { Text(cat.label) },
                    )
                }
            }
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The range chips and the action chips are each single-select, since each group
                // writes one value.
                for (r in Range.entries) {
                    FilterChip(
                        selected = range == r,
                        onClick = { range = r },
                        label = { Text(r.label) },
                    )
                }
                for (a in ActionFilter.entries) {
                    FilterChip(
                        selected = action == a,
                        onClick = { action = a },
                        label = { Text(a.label) },
                    )
                }
                // The chip shows as selected whenever a package is chosen. A tap opens the menu
                // rather than toggling the chip.
                Box(contentAlignment = Alignment.TopStart) {
                    FilterChip(
                        selected = pkg != null,
                        onClick = { showPackageMenu = true },
                        label = { Text(pkg ?: "All apps", maxLines = 1) },
                    )
                    DropdownMenu(expanded = showPackageMenu, onDismissRequest = { showPackageMenu = false }) {
                        // Choosing this item sets pkg to null, which removes the package filter.
                        DropdownMenuItem(
                            text = { Text("All apps") },
                            onClick = { pkg = null; showPackageMenu = false },
                        )
                        // The menu lists the packages from loadPackages, in the order that call
                        // returns them.
                        for (name in packages) {
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = { pkg = name; showPackageMenu = false },
                            )
                        }
                    }
                }
            }
            // This branch also shows during the first load, before produceState has delivered its
            // result.
            if (events.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No matching events.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Tapping a row stores its event in selected, which opens the detail dialog.
                    items(events) { event ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { selected = event },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 10.dp)) {
                                Text(
                                    text = "${event.action.label()} · ${event.category.label}",
                                    style = MaterialTheme.typography.titleSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = "${formatTime(event.timestamp)} · ${event.packageName}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The pill's colour tone comes from the event's outcome and action.
                            OutcomePill(event)
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // The dialog shows every field of the event; both dismissing it and pressing Close clear
    // selected.
    selected?.let { event ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = { selected = null }) { Text("Close") }
            },
            title = {
                Text(event.action.label(), fontWeight = FontWeight.SemiBold)
            },
            text = {
                Column {
                    KeyValue("Time", formatTime(event.timestamp))
                    KeyValue("App", event.packageName)
                    KeyValue("Process id", event.pid.toString())
                    KeyValue("Category", event.category.label)
                    KeyValue("API / event", event.api)
                    KeyValue("Policy", event.policy.name)
                    KeyValue("Action", event.action.name)
                    KeyValue("Outcome", event.outcome.name)
                    KeyValue("Occurrences", event.count.toString())
                    // The Detail row is omitted when the event's detail string is empty.
                    if (event.detail.isNotEmpty()) KeyValue("Detail", event.detail)
                }
            },
        )
    }

    // The title names the package when one is chosen. Confirming deletes only that package's
    // events, or every event when pkg is null.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    val forPackage = pkg
                    scope.launch { deleteEvents(app, forPackage) }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel") }
            },
            title = {
                Text(
                    if (pkg == null) "Delete all events?"
                    else "Delete events for $pkg?"
                )
            },
            text = { Text("This cannot be undone.") },
        )
    }
}

/**
 * Runs the export in the screen's coroutine scope and reports the outcome in the snackbar. It is
 * called from both launcher callbacks with the filter values current in that callback.
 */
private fun exportEvents(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    app: AppGuardApp,
    context: Context,
    query: String,
    categories: Set<Category>,
    pkg: String?,
    action: ActionFilter,
    range: Range,
    uri: Uri?,
    csv: Boolean,
) {
    // A null uri means the user cancelled the document picker, so nothing is written and no
    // snackbar appears.
    uri ?: return
    scope.launch {
        // The query and the file write run on the IO dispatcher. The snackbar is shown back in the
        // scope's own dispatcher.
        val result = withContext(Dispatchers.IO) {
            exportToUri(app, csv, context, uri, query, categories, pkg, action, range)
        }
        // On success the count is reported, for example 42 events gives "Exported 42 events.". A
        // failure shows the exception message, which reads "null" if the exception has none.
        snackbar.showSnackbar(
            result.fold(
                onSuccess = { "Exported $it events." },
                onFailure = { "Export failed: ${it.message}" },
            )
        )
    }
}

/**
 * A range with millis of zero or less means no time bound, so since becomes 0. Otherwise the
 * bound is relative to when this is called. For example, millis 3_600_000 keeps events from the
 * last hour.
 */
private fun auditFilter(
    query: String,
    categories: Set<Category>,
    pkg: String?,
    action: ActionFilter,
    range: Range,
    limit: Int,
): AuditFilter = AuditFilter(
    query = query,
    categories = categories,
    packageName = pkg,
    actions = action.actions,
    since = if (range.millis > 0) System.currentTimeMillis() - range.millis else 0,
    limit = limit,
)

/**
 * Maps the outcome to a tone: an observed success is neutral, any other success is good, a failure
 * is bad and an undetermined outcome is a warning.
 */
@Composable
private fun OutcomePill(event: AuditEvent) {
    val tone = when (event.outcome) {
        Outcome.SUCCEEDED -> if (event.action == AuditAction.OBSERVED) Tone.NEUTRAL else Tone.GOOD
        Outcome.FAILED -> Tone.BAD
        Outcome.UNDETERMINED -> Tone.WARN
    }
    // Locale.ROOT keeps lowercasing independent of the device locale, so SUCCEEDED always becomes
    // "succeeded".
    StatusPill(event.outcome.name.lowercase(Locale.ROOT), tone)
}

/**
 * millis is the window length: HOUR is 60 × 60 × 1000 = 3,600,000, and DAY and WEEK are 24 and 168
 * times that.
 */
internal enum class Range(val label: String, val millis: Long) {
    HOUR("1 h", 3_600_000L),
    DAY("24 h", 86_400_000L),
    WEEK("7 days", 604_800_000L),
    /**
     * Zero millis makes auditFilter pass since = 0, so ALL applies no time bound.
     */
    ALL("All", 0L),
}

/** The action chips; [ANY] leaves [actions] empty, which selects every action. */
internal enum class ActionFilter(val label: String, val actions: Set<AuditAction>) {
    /**
     * An empty action set is passed through unchanged to AuditFilter.actions.
     */
    ANY("Any action", emptySet()),
    RESTRICTED("Restricted", setOf(AuditAction.RESTRICTED)),
    SIMULATED("Simulated", setOf(AuditAction.SIMULATED)),
    OBSERVED("Observed", setOf(AuditAction.OBSERVED)),
    /**
     * One chip covers all three hook action values at once.
     */
    HOOKS("Hook reports", setOf(AuditAction.HOOK_INSTALLED, AuditAction.HOOK_FAILED, AuditAction.HOOK_ERROR)),
}

/** The newest events the filters select, at most 500, newest first. */
internal suspend fun loadEvents(
    app: AppGuardApp,
    query: String,
    categories: Set<Category>,
    pkg: String?,
    action: ActionFilter,
    range: Range,
): List<AuditEvent> = app.audit.query(auditFilter(query, categories, pkg, action, range, 500))

/** Packages that have audit events, alphabetically. */
internal suspend fun loadPackages(app: AppGuardApp): List<String> = app.audit.eventPackages()

/** Deletes the events of [pkg], or of every app when it is null. */
internal suspend fun deleteEvents(app: AppGuardApp, pkg: String?) =
    withContext(Dispatchers.IO) { app.audit.clear(pkg) }

/**
 * Writes every event the filters select to [uri], as CSV when [csv] is true, else as a JSON array.
 * The result holds the number of events written.
 */
internal fun exportToUri(
    app: AppGuardApp,
    csv: Boolean,
    context: Context,
    uri: Uri,
    query: String,
    categories: Set<Category>,
    pkg: String?,
    action: ActionFilter,
    range: Range,
): Result<Int> = runCatching {
    // The limit is Int.MAX_VALUE, so an export is not capped at the 500 events the on-screen list
    // shows. The since bound is computed again at export time.
    val events = app.audit.query(auditFilter(query, categories, pkg, action, range, Int.MAX_VALUE))
    val text = if (csv) {
        buildString {
            // The header columns follow the order of the listOf call below, so any change to one
            // must be mirrored in the other.
            append("timestamp,package,pid,category,api,policy,action,outcome,detail,count\n")
            for (e in events) {
                // Each value is written through toString() and then quoted by csvField when
                // needed, so a comma inside detail does not shift the columns.
                listOf(e.timestamp, e.packageName, e.pid, e.category, e.api, e.policy, e.action, e.outcome, e.detail, e.count)
                    .joinTo(this, ",") { csvField(it.toString()) }
                append('\n')
            }
        }
    } else {
        // JSON uses the shared PolicySchema.json configuration with the list serializer, giving
        // one array of events.
        PolicySchema.json.encodeToString(ListSerializer(AuditEvent.serializer()), events)
    }
    // A null stream is turned into an exception, which runCatching reports as a failure rather
    // than throwing it.
    val out = context.contentResolver.openOutputStream(uri) ?: error("Cannot open $uri")
    // Kotlin's toByteArray encodes as UTF-8 by default, and use closes the stream even if the
    // write throws.
    out.use { it.write(text.toByteArray()) }
    // Returns the number of events written, which becomes the success value shown in the snackbar.
    events.size
}

/** Quotes a CSV field that holds a comma, quote or line break. */
private fun csvField(s: String): String =
    if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
