/*
 * Seeds the audit store with three events of known ages and checks the same filtering three ways:
 * through loadEvents directly, through exportToUri's JSON and CSV output, and through the rendered
 * AuditScreen. The events are inserted oldest first, so the newest-first order in the results is
 * something the assertions actually check rather than insertion order.
 */
package io.github.altalix.appguard.ui

import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.UiSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The audit log's filters, its list and detail, and its exports, over events in the app's store. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AuditScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AppGuardApp
    private val now = System.currentTimeMillis()
    /**
     * Ages decide the Range.HOUR results: location and clipboard fall inside the last hour, while
     * sensors, at two hours old, falls outside it.
     */
    private val location = event(now - 60_000, "com.example.a", Category.LOCATION, "LocationManager.getLastKnownLocation", AuditAction.RESTRICTED)
    /**
     * The detail holds both a quote and a comma, so the CSV export must quote the field and double
     * the inner quotes.
     */
    private val clipboard = event(now - 30_000, "com.example.b", Category.CLIPBOARD, "ClipboardManager.getPrimaryClip", AuditAction.SIMULATED, "with \"quotes\", commas")
    private val sensors = event(now - 7_200_000, "com.example.a", Category.SENSORS, "SensorManager.registerListener", AuditAction.OBSERVED)

    /**
     * Every event shares pid 42, policy RESTRICT and outcome SUCCEEDED, so only time, package,
     * category, API, action and detail tell them apart.
     */
    private fun event(ts: Long, pkg: String, category: Category, api: String, action: AuditAction, detail: String = "") =
        AuditEvent(ts, pkg, 42, category, api, Mode.RESTRICT, action, Outcome.SUCCEEDED, detail)

    @Before
    fun record() = app.audit.insert(listOf(sensors, location, clipboard), GlobalSettings())

    /**
     * The defaults apply no filter: empty query, no categories, any app, any action and all time.
     */
    private fun load(query: String = "", categories: Set<Category> = emptySet(), pkg: String? = null,
                     action: ActionFilter = ActionFilter.ANY, range: Range = Range.ALL) =
        runBlocking { loadEvents(app, query, categories, pkg, action, range) }

    @Test
    fun filtersByTextCategoryRangeActionAndApp() {
        // Each case narrows one filter. The query matches getPrimaryClip regardless of case, the
        // hour range drops the two-hour-old sensors event, and the package filter keeps both
        // com.example.a events, still newest first.
        assertEquals(listOf(clipboard, location, sensors), load())
        assertEquals(listOf(clipboard), load(query = "primaryclip"))
        assertEquals(listOf(sensors), load(categories = setOf(Category.SENSORS)))
        assertEquals(listOf(clipboard, location), load(range = Range.HOUR))
        assertEquals(listOf(location), load(action = ActionFilter.RESTRICTED))
        assertEquals(listOf(location, sensors), load(pkg = "com.example.a"))
    }

    @Test
    fun exportsExactlyTheSelectedEventsAsJsonAndCsv() {
        val json = File(app.cacheDir, "audit.json")
        val csv = File(app.cacheDir, "audit.csv")
        val listed = load(range = Range.HOUR)

        // The second argument picks the format: false gives JSON here and true gives CSV below.
        // The call returns how many events it wrote, two for the hour range.
        assertEquals(2, exportToUri(app, false, app, Uri.fromFile(json), "", emptySet(), null, ActionFilter.ANY, Range.HOUR).getOrThrow())
        // The JSON file must decode to exactly the list loadEvents returns for the same filters,
        // in the same order.
        assertEquals(listed, PolicySchema.json.decodeFromString(ListSerializer(AuditEvent.serializer()), json.readText()))

        assertEquals(2, exportToUri(app, true, app, Uri.fromFile(csv), "", emptySet(), null, ActionFilter.ANY, Range.HOUR).getOrThrow())
        // Rows follow the header's column order, and location's empty detail becomes an empty
        // field between two commas.
        assertEquals(
            listOf(
                "timestamp,package,pid,category,api,policy,action,outcome,detail,count",
                "${clipboard.timestamp},com.example.b,42,CLIPBOARD,ClipboardManager.getPrimaryClip,RESTRICT,SIMULATED,SUCCEEDED,\"with \"\"quotes\"\", commas\",1",
                "${location.timestamp},com.example.a,42,LOCATION,LocationManager.getLastKnownLocation,RESTRICT,RESTRICTED,SUCCEEDED,,1",
            ),
            csv.readLines(),
        )
    }

    @Test
    fun listsFilteredEventsAndShowsTheirDetail() = runDesktopComposeUiTest(420, 900) {
        setContent {
            CompositionLocalProvider(LocalContext provides app) { AppGuardTheme(UiSettings()) { AuditScreen(Modifier) } }
        }
        // Each row merges its texts, so rows are found by a part of them.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Observed · Sensors", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Restricted · Location", substring = true).assertExists()

        // Picking the Simulated action filter reloads the list, and the wait below holds until the
        // Sensors row is gone before the next assertion runs.
        onNodeWithText("Simulated").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Observed · Sensors", substring = true).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Restricted · Location", substring = true).assertDoesNotExist()
        // Opening the clipboard row shows its detail, where the full API name appears as its own
        // text.
        onNodeWithText("Simulated · Clipboard", substring = true).performClick()
        onNodeWithText("ClipboardManager.getPrimaryClip").assertExists()
    }
}
