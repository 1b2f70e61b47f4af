/*
 * Launches the real MainActivity through Robolectric and renders, in a desktop Compose host, the
 * content it kept from setContent. It checks that the app opens on Home and that each tab in the
 * bar brings up its own screen.
 */
package io.github.altalix.appguard.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Builds MainActivity on the main thread, as the system would; the test's host composes its content. */
internal fun startMainActivity(): MainActivity {
    // The FutureTask carries the built activity, or the exception thrown while building it, back
    // to the calling thread.
    val built = FutureTask { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    Handler(Looper.getMainLooper()).post(built)
    // Waits at most ten seconds for the main looper to run the task, and throws TimeoutException
    // if it does not.
    return built.get(10, TimeUnit.SECONDS)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnHomeAndSwitchesTabs() = runDesktopComposeUiTest(420, 900) {
        val activity = startMainActivity()
        // content stays null until the activity's onCreate calls setContent, so the !! fails if
        // setup never got that far.
        setContent { activity.content!!() }
        // Home's module-status text marks that the first screen has rendered.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Module not active").fetchSemanticsNodes().isNotEmpty() }

        onNodeWithText("Apps").performClick()
        // Each tab is recognised by a text only its screen shows, and the wait gives that screen
        // time to load.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Search apps").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Audit log").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Any action").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Settings").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Appearance").fetchSemanticsNodes().isNotEmpty() }
    }
}
