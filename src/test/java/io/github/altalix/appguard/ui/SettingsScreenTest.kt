/*
 * Covers the settings screen in two ways. One test composes SettingsScreen and checks that changes
 * reach both the in-memory state and the published global settings. The others call restoreBackup
 * and ImportDialog directly on backup files. A restore only stages the decoded configuration in a
 * pending state, the dialog applies it on confirmation, and a rejected file is reported through
 * the snackbar with nothing staged.
 */
package io.github.altalix.appguard.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.BackupCodec
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.ImportResult
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.ThemeMode
import io.github.altalix.appguard.policy.UiSettings
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings changed through the screen, and a backup file restored as the screen restores it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AppGuardApp

    /**
     * Writes the text to a new temp file and returns its file: URI for restoreBackup to read.
     */
    private fun fileUri(text: String): Uri =
        Uri.fromFile(File.createTempFile("backup", ".json").apply { writeText(text) })

    @Test
    fun changedSettingsArePublished() = runDesktopComposeUiTest(420, 1600) {
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                AppGuardTheme(UiSettings()) { SettingsScreen(Modifier) }
            }
        }
        onNodeWithText("Dark").performClick()
        // Location is the first default row, so its Restrict is the first on the screen.
        onAllNodesWithText("Restrict")[0].performScrollTo().performClick()

        assertEquals(ThemeMode.DARK, app.policies.state.value.ui.theme)
        val prefs = app.getSharedPreferences("policies", Context.MODE_PRIVATE)
        // The theme is read from app state, while the default location mode is read from the
        // published "policies" preferences, decoded with PolicySchema.
        assertEquals(Mode.RESTRICT, PolicySchema.decodeGlobal(prefs.getString("global", null))!!.defaults.location)
    }

    @Test
    fun restoreAsksThenReplacesTheConfiguration() = runDesktopComposeUiTest(420, 900) {
        val pkg = "com.example.target"
        // One enabled policy the store lacks before import, so the assertions can tell staging
        // apart from applying.
        val backup = ConfigState(policies = mapOf(pkg to AppPolicy(pkg, enabled = true)))
        val pending = mutableStateOf<ConfigState?>(null)
        val notes = mutableStateOf<List<String>>(emptyList())
        val snackbar = SnackbarHostState()
        // restoreBackup only fills pending here; the empty-policies assertion below shows nothing
        // reaches app.policies before the dialog confirms.
        runBlocking { restoreBackup(app, fileUri(BackupCodec.export(backup, 0L, "0.5.0")), snackbar, pending, notes) }
        setContent {
            val scope = rememberCoroutineScope()
            // The dialog is composed only while something is pending, so clearing pending on
            // import removes it from the screen.
            pending.value?.let { ImportDialog(app, it, pending, notes, scope, snackbar) }
        }

        onNodeWithText("Import configuration?").assertExists()
        assertTrue(app.policies.state.value.policies.isEmpty())
        onNodeWithText("Import").performClick()

        assertEquals(backup.policies, app.policies.state.value.policies)
        onNodeWithText("Import configuration?").assertDoesNotExist()
        // The snackbar message appears asynchronously after import, so it is awaited rather than
        // asserted at once.
        waitUntil { snackbar.currentSnackbarData?.visuals?.message == "Backup restored." }
    }

    @Test
    fun nonBackupFileShowsItsReason() = runBlocking {
        val text = """{"hello": 1}"""
        val snackbar = SnackbarHostState()
        val pending = mutableStateOf<ConfigState?>(null)
        // showSnackbar suspends until the snackbar is dismissed, so restoreBackup runs in a child
        // coroutine while this coroutine polls for the message.
        val job = launch { restoreBackup(app, fileUri(text), snackbar, pending, mutableStateOf(emptyList())) }
        // delay also yields the single runBlocking thread, letting the launched job run until it
        // shows the snackbar.
        while (snackbar.currentSnackbarData == null) delay(10)

        assertEquals((BackupCodec.import_(text) as ImportResult.Rejected).reason, snackbar.currentSnackbarData!!.visuals.message)
        // Dismissing resumes the suspended showSnackbar, which lets the job finish so that join
        // returns.
        snackbar.currentSnackbarData!!.dismiss()
        job.join()
        // A rejected file leaves pending null, so no import dialog would appear.
        assertNull(pending.value)
    }
}
