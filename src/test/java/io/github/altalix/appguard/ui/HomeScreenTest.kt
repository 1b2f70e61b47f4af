/*
 * Checks Home's summary figures against three saved policies and four recorded events. It then
 * flips the kill switch and verifies the effect on the published global settings and on policy
 * resolution. ModuleStatus.hookApiVersion is set inside the test so the module reads as active,
 * and it is reset after each test because it is a process-wide value that later tests would
 * otherwise see.
 */
package io.github.altalix.appguard.ui

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.ModuleStatus
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.ClipboardPolicy
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.LocationPolicy
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.PolicyResolver
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.UiSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Home's figures against saved policies and recorded events, and its kill switch. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AppGuardApp

    @After
    fun moduleOff() {
        // Zero is restored so that, for example, MainActivityTest still finds Home reporting
        // "Module not active".
        ModuleStatus.hookApiVersion = 0
    }

    @Test
    fun showsCoverageAndReportAndPausesEveryPolicy() = runDesktopComposeUiTest(420, 2400) {
        // With a hook API version set, Home reports "Protection active", as asserted below.
        ModuleStatus.hookApiVersion = 93
        val restrict = LocationPolicy(mode = Mode.RESTRICT)
        app.policies.savePolicy(AppPolicy("com.example.a", enabled = true, location = restrict, clipboard = ClipboardPolicy(Mode.RESTRICT)))
        app.policies.savePolicy(AppPolicy("com.example.b", enabled = true, location = restrict))
        // Package c is disabled, so it counts toward neither the protected total nor the location
        // figure; both come to 2, from a and b alone.
        app.policies.savePolicy(AppPolicy("com.example.c", enabled = false, location = restrict))
        val now = System.currentTimeMillis()
        fun event(pkg: String, category: Category, api: String, action: AuditAction) =
            AuditEvent(now, pkg, 7, category, api, Mode.RESTRICT, action, Outcome.SUCCEEDED)
        app.audit.insert(
            listOf(
                event("com.example.a", Category.LOCATION, "LocationManager.getLastKnownLocation", AuditAction.RESTRICTED),
                event("com.example.a", Category.CLIPBOARD, "ClipboardManager.getPrimaryClip", AuditAction.RESTRICTED),
                event("com.example.b", Category.LOCATION, "LocationManager.requestLocationUpdates", AuditAction.OBSERVED),
                event("com.example.b", Category.SYSTEM, "hook:LOCATION", AuditAction.HOOK_INSTALLED),
            ),
            GlobalSettings(),
        )
        // Captures the package passed to onOpenApp, so the test can check which policy a tap on a
        // listed event opens.
        var opened: String? = null
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                AppGuardTheme(UiSettings()) { HomeScreen(Modifier, onOpenApp = { opened = it }, onOpenTab = {}) }
            }
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("3 events in the last 7 days").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Protection active").assertExists()
        onNodeWithText("2").assertExists() // protected apps
        onNodeWithText("2 apps").assertExists() // location
        onNodeWithText("1 app").assertExists() // clipboard
        // The five category rows with no enabled policy restricting them each read "Not limited".
        assertEquals(5, onAllNodesWithText("Not limited").fetchSemanticsNodes().size)
        // Only restricted and simulated events are listed; a tap opens that app's policy.
        onNodeWithText("LocationManager.requestLocationUpdates").assertDoesNotExist()
        onNodeWithText("ClipboardManager.getPrimaryClip").performClick()
        assertEquals("com.example.a", opened)

        // The kill switch is found as the screen's single toggleable node, since onNode requires
        // exactly one match.
        onNode(isToggleable()).performClick()
        onNodeWithText("Protection paused").assertExists()
        // Pausing is checked where it is published, in the "policies" shared preferences under
        // "global", not only in memory.
        val published = app.getSharedPreferences("policies", Context.MODE_PRIVATE).getString("global", null)
        assertFalse(PolicySchema.decodeGlobal(published)!!.masterEnabled)
        val config = app.policies.state.value
        // With masterEnabled false, resolve returns null for every saved policy, including the
        // enabled ones for a and b.
        config.policies.forEach { (pkg, policy) -> assertEquals(null, PolicyResolver.resolve(pkg, policy, config.global)) }
    }
}
