/*
 * Builds the home screen as one scrolling lazy column: a state card with a kill switch, a warning
 * when the configuration is not shared, a grid of privacy categories, a weekly bar chart, recent
 * audit events and a help section. HomeScreen collects policy state, publish status and the audit
 * version as lifecycle-aware state. Each new audit version reloads the recent events and the
 * weekly counts on the IO dispatcher. Coverage is recounted only when the policy config changes.
 * Taps go out through the two callbacks: rows pass a package name to onOpenApp, and the grid and
 * "See all" pass a Screen to onOpenTab.
 */
package io.github.altalix.appguard.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.altalix.appguard.ModuleStatus
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.PolicySummary
import io.github.altalix.appguard.policy.ReportMath
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the chart length. The empty initial report, the window start, the number of labels, the bar
 * loop and the card subtitle all read this one value.
 */
internal const val REPORT_DAYS = 7

@Composable
fun HomeScreen(modifier: Modifier, onOpenApp: (String) -> Unit, onOpenTab: (Screen) -> Unit) {
    val app = appGuard()
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // when it comes back, so values shown after a return reflect the latest emission.
    val config by app.policies.state.collectAsStateWithLifecycle()
    val publishStatus by app.policies.publishStatus.collectAsStateWithLifecycle()
    // Nothing reads auditVersion directly. It serves only as the key of both produceState blocks
    // below, so each new value restarts them and refreshes the recent list and the report
    // together.
    val auditVersion by app.audit.version.collectAsStateWithLifecycle()
    // Remembered without a key, so the weekly counts and the day labels use the same zone for as
    // long as this composition lives.
    val zone = remember { TimeZone.getDefault() }
    // The empty initial list makes the "No history yet" state appear until the first load returns.
    val recent by produceState(initialValue = emptyList<AuditEvent>(), auditVersion) {
        // Runs the load on the IO dispatcher so the main thread keeps drawing while it reads.
        value = withContext(Dispatchers.IO) { recentEvents(app) }
    }
    // Starts as all zeros, so PrivacyReportCard hides itself until the first load finishes.
    // weeklyCounts must return at least REPORT_DAYS entries, because the chart reads report[i] for
    // every index below it.
    val report by produceState(initialValue = IntArray(REPORT_DAYS), auditVersion) {
        value = withContext(Dispatchers.IO) { weeklyCounts(app, zone) }
    }

    // Number of apps with at least one active category, and how many apps limit each category.
    val (protectedApps, coverage) = remember(config) {
        var apps = 0
        // Pre-seeding every privacy category with 0 lets the grid show "Not limited" for
        // categories no app touches. getValue below then requires each active category to be one
        // of these keys.
        val counts = PolicySummary.PRIVACY_CATEGORIES.associateWith { 0 }.toMutableMap()
        for ((pkg, policy) in config.policies) {
            val active = PolicySummary.activeCategories(pkg, policy, config.global)
            // An app counts once no matter how many categories it limits. Example: app A limits
            // CONTACTS and one other category, and app B limits nothing, so apps becomes 1 and
            // each of A's two categories gets a count of 1.
            if (active.isNotEmpty()) apps++
            for (category in active) {
                counts[category] = counts.getValue(category) + 1
            }
        }
        // Returns a Pair, destructured above into protectedApps and coverage.
        apps to counts
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
    ) {
        // weeklyEvents is the sum of the report, so the card shows 0 until the weekly counts
        // finish loading.
        item {
            HeroCard(
                moduleActive = ModuleStatus.isActive,
                enforcing = config.global.masterEnabled,
                protectedApps = protectedApps,
                weeklyEvents = report.sum(),
                onToggle = { enabled -> app.policies.updateGlobal { it.copy(masterEnabled = enabled) } },
            )
        }
        val error = publishStatus.error
        // Shows the warning when publishing reported an error, or when the module is active but
        // the remote copy is not available. When the module is inactive and there is no error, the
        // card is skipped. An error message takes priority over the default text.
        if (error != null || (!publishStatus.remoteAvailable && ModuleStatus.isActive)) {
            item {
                SectionCard(
                    "Configuration not shared",
                    icon = Icons.Filled.Warning,
                    content = {
                        StatusLine(
                            text = error ?: "Scoped apps cannot read the configuration yet.",
                            tone = Tone.BAD,
                        )
                    },
                )
            }
        }
        item {
            SectionCard(
                "What's protected",
                subtitle = "Apps whose policy changes each kind of data.",
                content = { CoverageGrid(coverage, onClick = { onOpenTab(Screen.Apps) }) },
            )
        }
        // Emits nothing while the report totals zero, so this item takes no visible space until
        // events exist.
        item { PrivacyReportCard(report, zone) }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Recently protected",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { onOpenTab(Screen.Audit) }) { Text("See all") }
            }
        }
        if (recent.isEmpty()) {
            item {
                EmptyState(
                    icon = Icons.Outlined.History,
                    title = "No history yet",
                    subtitle = "Events appear here as AppGuard protects your data.",
                )
            }
        } else {
            // Each row opens its event's app, identified by the event's package name.
            items(recent) { event -> RecentEventRow(event) { onOpenApp(event.packageName) } }
        }
        item {
            SectionCard(
                "Help",
                content = {
                    Expandable("Troubleshooting") { TroubleshootingContent() }
                    val apiVersion = if (ModuleStatus.isActive) ModuleStatus.hookApiVersion else null
                    val shared = publishStatus.lastPublishedAt.takeIf { it > 0L }
                        ?.let { " · config shared ${formatTime(it)}" }.orEmpty()
                    Text(
                        "Hook API ${apiVersion ?: "-"} · Android ${Build.VERSION.RELEASE} " +
                            "(API ${Build.VERSION.SDK_INT})$shared",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                    )
                },
            )
        }
    }
}

/** Hero card: one color shows module and enforcement state at a glance. */
@Composable
private fun HeroCard(
    moduleActive: Boolean,
    enforcing: Boolean,
    protectedApps: Int,
    weeklyEvents: Int,
    onToggle: (Boolean) -> Unit,
) {
    // Bundles the colors, icon and text for one state, so the single when below picks all of them
    // together.
    data class Look(
        val container: Color,
        val content: Color,
        val icon: ImageVector,
        val title: String,
        val body: String,
    )
    val scheme = MaterialTheme.colorScheme
    // Order matters. An inactive module wins over the master switch, so a disabled module never
    // shows as paused or active, whatever masterEnabled holds.
    val look = when {
        !moduleActive -> Look(
            scheme.errorContainer, scheme.onErrorContainer, Icons.Filled.Warning,
            "Module not active",
            "Enable AppGuard in the LSPosed/Vector manager, then force-stop and reopen AppGuard.",
        )
        !enforcing -> Look(
            scheme.tertiaryContainer, scheme.onTertiaryContainer, AppIcons.Pause,
            "Protection paused",
            "All policies are off until you resume.",
        )
        else -> Look(
            scheme.primaryContainer, scheme.onPrimaryContainer, AppIcons.VerifiedUser,
            "Protection active",
            if (protectedApps == 0) "No app has an active policy yet. Open Apps to choose what each app can see."
            else "Your policies are being enforced.",
        )
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = look.container, contentColor = look.content),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(
                    icon = look.icon,
                    container = look.content.copy(alpha = 0.12f),
                    content = look.content,
                    size = 56.dp,
                )
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(look.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    Text(look.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The stats and the switch appear only when the module is active. In the inactive
            // state the card shows just the title and the instructions.
            if (moduleActive) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    HeroStat("$protectedApps", "protected apps", look.content, Modifier.weight(1f))
                    HeroStat("$weeklyEvents", "events this week", look.content, Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = look.content.copy(alpha = 0.15f))
                // Kill switch: turning it off pauses every policy.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Enforce policies", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Kill switch: off pauses every policy within seconds.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // checked comes from config.global.masterEnabled. onToggle writes through
                    // updateGlobal, so the switch moves once the policy state flow emits the new
                    // config.
                    Switch(checked = enforcing, onCheckedChange = onToggle)
                }
            }
        }
    }
}

@Composable
private fun HeroStat(value: String, label: String, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun CoverageGrid(coverage: Map<Category, Int>, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) builds two-column rows. With five categories the rows hold 2, 2 and 1 tiles.
        for (row in PolicySummary.PRIVACY_CATEGORIES.chunked(2)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (category in row) {
                    // Categories absent from the map count as 0 and are drawn as inactive.
                    val count = coverage[category] ?: 0
                    val active = count > 0
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                if (active) MaterialTheme.colorScheme.secondaryContainer
                                else MaterialTheme.colorScheme.surfaceContainerHighest,
                            )
                            .clickable(onClick = onClick)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = AppIcons.forCategory(category),
                            contentDescription = null,
                            tint = if (active) MaterialTheme.colorScheme.onSecondaryContainer
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(end = 10.dp),
                        )
                        Column {
                            Text(
                                text = if (category == Category.CONTACTS) "Contacts" else category.label,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                when (count) {
                                    0 -> "Not limited"
                                    1 -> "1 app"
                                    else -> "$count apps"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = if (active) MaterialTheme.colorScheme.onSecondaryContainer
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // A lone tile in the last row gets a weighted spacer beside it, so it keeps half
                // the width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Inline weekly bar chart (rolling 7 days, last bar = today). */
@Composable
private fun PrivacyReportCard(report: IntArray, zone: TimeZone) {
    val total = report.sum()
    // Hides the whole card when there are no events, including the all-zero array used before the
    // first load.
    if (total == 0) return
    // Held at 1 or more so the bar-height division below never divides by zero.
    val peak = report.max().coerceAtLeast(1)
    // Recomputed for each new report array. It starts at ReportMath.windowStart and steps one
    // calendar day per label, so label i names the day i days after the window start. If that
    // start falls on a Thursday, the labels read Thu through Wed.
    val labels = remember(report) {
        val cal = Calendar.getInstance(zone).also {
            val now = System.currentTimeMillis()
            it.timeInMillis = ReportMath.windowStart(now, REPORT_DAYS, zone)
        }
        // The "EEE" pattern gives the short weekday name in the device locale.
        val fmt = SimpleDateFormat("EEE", Locale.getDefault())
        (0 until REPORT_DAYS).map { fmt.format(Date(cal.timeInMillis)).also { cal.add(Calendar.DAY_OF_YEAR, 1) } }
    }
    SectionCard(
        title = "Privacy report",
        subtitle = "$total events in the last ${REPORT_DAYS} days",
        content = {
            Row(
                modifier = Modifier.fillMaxWidth().height(128.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                val primary = MaterialTheme.colorScheme.primary
                val track = MaterialTheme.colorScheme.surfaceVariant
                for (i in 0 until REPORT_DAYS) {
                    val count = report[i]
                    // Only the last index is treated as today, which matches the order of the
                    // labels.
                    val isToday = i == REPORT_DAYS - 1
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            if (count > 0) "$count" else "",
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Scales each count to the peak, so the peak bar is 80dp, with a floor of
                        // 4dp so empty days keep a visible stub. Example: with a peak of 10, a
                        // count of 5 gives 40dp and a count of 0 gives 4dp.
                        val barHeight = (count.toFloat() / peak * 80f).dp.coerceAtLeast(4.dp)
                        Box(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .width(18.dp)
                                .height(barHeight)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    when {
                                        // The zero check comes first, so an empty today is drawn
                                        // in the track color rather than the highlight.
                                        count == 0 -> track
                                        isToday -> primary
                                        else -> primary.copy(alpha = 0.55f)
                                    },
                                ),
                        )
                        Spacer(Modifier.height(6.dp))
                        // The today label is drawn bold and in the onSurface color, setting it
                        // apart from the six earlier days.
                        Text(
                            labels[i],
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isToday) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        },
    )
}

/** One recent audit event; [onClick] runs when the row is tapped. */
@Composable
fun RecentEventRow(event: AuditEvent, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // RESTRICTED uses the primary colors and SIMULATED the tertiary ones. Every other action falls
    // back to the neutral surfaceVariant pair.
    val (container, content) = when (event.action) {
        AuditAction.RESTRICTED -> scheme.primaryContainer to scheme.onPrimaryContainer
        AuditAction.SIMULATED -> scheme.tertiaryContainer to scheme.onTertiaryContainer
        else -> scheme.surfaceVariant to scheme.onSurfaceVariant
    }
    ListItem(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        leadingContent = { IconBadge(icon = AppIcons.forCategory(event.category), container = container, content = content) },
        overlineContent = { Text("${event.category.label} · ${event.action.label()}") },
        headlineContent = {
            Text(event.api, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Text(
                "${event.packageName} · ${formatTime(event.timestamp)}" +
                    if (event.count > 1) " · ×${event.count}" else "",
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * This when has no else branch, so any new AuditAction constant must get a label here before the
 * code compiles.
 */
fun AuditAction.label(): String = when (this) {
    AuditAction.OBSERVED -> "Observed"
    AuditAction.SIMULATED -> "Simulated"
    AuditAction.RESTRICTED -> "Restricted"
    AuditAction.HOOK_INSTALLED -> "Hook installed"
    AuditAction.HOOK_FAILED -> "Hook failed"
    AuditAction.HOOK_ERROR -> "Hook error"
}

/**
 * Wraps the callback and the event in a callable object. Invoking it passes the event's package
 * name to onOpenApp.
 */
private class OpenAppClick(
    private val onOpenApp: (String) -> Unit,
    private val event: AuditEvent,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(event.packageName)
    }
}

/**
 * Renders the event at a given index of items as a RecentEventRow. The index must lie within
 * items, because items[index] throws otherwise.
 */
private class RecentEventItem(
    private val items: List<AuditEvent>,
    private val onOpenApp: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // Keyed on both the callback and the event, so the same OpenAppClick is reused across
        // recompositions until either one changes. Handing RecentEventRow the same instance spares
        // it a new lambda on each pass.
        val onClick = remember(onOpenApp, event) { OpenAppClick(onOpenApp, event) }
        RecentEventRow(event, onClick)
    }
}
