/*
 * Checks the Apps tab against three packages registered in Robolectric's shadow package manager,
 * one of which already has a saved enabled policy. Each test composes AppListScreen with the
 * application as LocalContext and waits for the list to load. It then uses either the filter chip
 * or the multi-select template action, and reads the saved result back from app.policies.
 */
package io.github.altalix.appguard.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.UiSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Apps tab over apps installed in the host's package manager. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppListScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AppGuardApp

    @Before
    fun install() {
        // Labels are set through nonLocalizedLabel so the screen shows "Alpha", "Beta" and
        // "Gamma", and the tests find rows by those texts.
        for ((pkg, label) in listOf("com.example.alpha" to "Alpha", "com.example.beta" to "Beta", "com.example.gamma" to "Gamma")) {
            val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        }
        // Gamma is the only package with a policy; both the "With policy" filter test and the bulk
        // test depend on that.
        app.policies.savePolicy(AppPolicy("com.example.gamma", enabled = true))
    }

    private fun DesktopComposeUiTest.showApps() {
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                AppGuardTheme(UiSettings()) { AppListScreen(Modifier, onOpenApp = {}) }
            }
        }
        // The list fills in after composition, so tests wait for the first label to appear before
        // touching any row.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun withPolicyShowsOnlyAppsThatHaveOne() = runDesktopComposeUiTest(420, 900) {
        showApps()
        onNodeWithText("With policy").performScrollTo().performClick()
        onNodeWithText("Gamma").assertExists()
        onNodeWithText("Alpha").assertDoesNotExist()
        onNodeWithText("Beta").assertDoesNotExist()
    }

    @Test
    fun bulkApplyTemplateChangesEachSelectedApp() = runDesktopComposeUiTest(420, 900) {
        showApps()
        // In selection mode a tap on a row marks it instead of opening it, so Alpha and Beta
        // become the two selected apps.
        onNodeWithText("Select").performClick()
        onNodeWithText("Alpha").performClick()
        onNodeWithText("Beta").performClick()
        onNodeWithText("Apply template").performScrollTo().performClick()
        onNodeWithText("Strict").performClick()

        val policies = app.policies.state.value.policies
        // Gamma's key is present because install saved its policy; the template only adds or
        // replaces entries for the two selected packages.
        assertEquals(setOf("com.example.alpha", "com.example.beta", "com.example.gamma"), policies.keys)
        for (pkg in listOf("com.example.alpha", "com.example.beta")) {
            val p = policies.getValue(pkg)
            assertEquals(listOf(true, Mode.RESTRICT, Mode.RESTRICT, Mode.RESTRICT), listOf(p.enabled, p.location.mode, p.network.mode, p.telephony.mode))
        }
        // Gamma was not selected, so its location mode stays DEFAULT rather than taking Strict's
        // RESTRICT.
        assertEquals(Mode.DEFAULT, policies.getValue("com.example.gamma").location.mode)
    }
}
