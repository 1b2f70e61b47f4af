/*
 * Drives PolicyEditorScreen for one package as a user would, then reads the outcome from
 * app.policies and from the screen's messages. openEditor enables the policy and switches location
 * to Simulate, so every test starts from that state. No save button is pressed anywhere, so the
 * assertions depend on edits being stored as they are made.
 */
package io.github.altalix.appguard.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.UiSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Edits one app's policy through the editor as a user would, and reads what was saved. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PolicyEditorScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AppGuardApp
    private val pkg = "com.example.target"

    private fun DesktopComposeUiTest.openEditor() {
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                AppGuardTheme(UiSettings()) { PolicyEditorScreen(pkg, onBack = {}) }
            }
        }
        // Location's Simulate is the first of the four categories that offer it.
        onNodeWithText("Policy enabled").performClick()
        // Index 0 picks location only while location is laid out before the other categories that
        // offer Simulate.
        onAllNodesWithText("Simulate")[0].performScrollTo().performClick()
    }

    @Test
    fun savesSimulatedLocation() = runDesktopComposeUiTest(420, 900) {
        openEditor()
        // A single field takes both coordinates as "latitude, longitude", and the delta of 0.0
        // requires each to be read back exactly.
        onNodeWithText("Latitude, longitude").performTextReplacement("48.8566, 2.3522")

        val saved = app.policies.state.value.policies.getValue(pkg)
        assertTrue(saved.enabled)
        assertEquals(Mode.SIMULATE, saved.location.mode)
        assertEquals(48.8566, saved.location.latitude, 0.0)
        assertEquals(2.3522, saved.location.longitude, 0.0)
    }

    @Test
    fun showsLatitudeErrorAndSavesNothing() = runDesktopComposeUiTest(420, 900) {
        openEditor()
        // Taken after openEditor, so it already holds the enabled, simulated state that the
        // invalid entry must leave unchanged.
        val before = app.policies.state.value.policies.getValue(pkg)
        onNodeWithText("Latitude, longitude").performTextReplacement("200, 5")

        // 200 lies outside -90..90, so the field shows this error, and the assertion below
        // requires the saved policy to be unchanged.
        onNodeWithText("Latitude must be between -90 and 90.").assertExists()
        assertEquals(before, app.policies.state.value.policies.getValue(pkg))
    }

    @Test
    fun stopButtonStopsTheAppThroughSu() = runDesktopComposeUiTest(420, 900) {
        openEditor()
        // No start has been reported since the policy was turned on, so the restart advice shows.
        onNodeWithText("Stop app").performScrollTo().performClick()
        // Stopping goes through su, so the confirmation is awaited for up to ten seconds.
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithText("App stopped; its next start applies the policy.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun stopButtonGivesUpWhenRootIsNeverGranted() = runDesktopComposeUiTest(420, 900) {
        // SU_PROMPT must be set in the environment to a file path; the file exists only while this
        // test runs and is deleted in finally, even when the test fails.
        val prompt = File(System.getenv("SU_PROMPT")).apply { createNewFile() }
        try {
            openEditor()
            onNodeWithText("Stop app").performScrollTo().performClick()
            // The 25-second wait leaves room for the stop attempt to give up waiting for root and
            // report it.
            waitUntil(timeoutMillis = 25_000) {
                onAllNodesWithText("Could not stop the app: timed out waiting for root").fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            prompt.delete()
        }
    }
}
