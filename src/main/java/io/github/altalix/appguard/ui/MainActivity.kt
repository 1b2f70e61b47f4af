/*
 * Hosts the app's Compose UI, themed from the policy store's UI settings, with a small hand-built
 * navigation stack. The activity collects the policies state and derives the dark/light decision
 * from it. That decision drives both the Compose theme and the system-bar icon style. AppGuardRoot
 * keeps the stack in a snapshot list: choosing a tab replaces the whole stack, while opening an
 * app's policy pushes an editor on top. Back pops only while more than one entry exists.
 */
package io.github.altalix.appguard.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.altalix.appguard.AppGuardApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw edge-to-edge so content lays out behind the system bars; set up
        // before super.onCreate.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the manifest's application class is not
        // AppGuardApp.
        val app = application as AppGuardApp
        val policies = app.policies
        setContent {
            // Collection pauses while the activity is below STARTED, and each new state value
            // recomposes everything below.
            val state by policies.state.collectAsStateWithLifecycle()
            // The theme the app actually renders drives both the Compose theme
            // (via AppGuardTheme) and the system-bar icon appearance.
            val darkTheme = isAppInDarkTheme(state.ui)
            // Re-apply the transparent bar styles whenever the rendered theme flips.
            DisposableEffect(darkTheme) {
                // SystemBarStyle.dark gives light bar icons for a dark background; light() gives
                // dark icons. Both keep the bars fully transparent.
                if (darkTheme) {
                    enableEdgeToEdge(
                        statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                        navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                    )
                } else {
                    enableEdgeToEdge(
                        statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
                        navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
                    )
                }
                // There is nothing to undo; the effect exists only to rerun when darkTheme changes
                // key.
                onDispose { }
            }
            AppGuardTheme(state.ui) { AppGuardRoot() }
        }
    }
}

/**
 * List order sets the left-to-right order of the bottom bar items.
 */
private val tabs = listOf(
    Tab(Screen.Home, "Home", Icons.Filled.Home),
    Tab(Screen.Apps, "Apps", Icons.AutoMirrored.Filled.List),
    Tab(Screen.Audit, "Audit log", Icons.Filled.Notifications),
    Tab(Screen.Settings, "Settings", Icons.Filled.Settings),
)

/*
    Root of the UI.
    It provides the bottom nav bar and all the pages are displayed here.
*/
@Composable
fun AppGuardRoot() {
    // The stack is never empty: open() adds right after clearing, and pops happen only when a
    // Policy entry sits above another screen. Plain remember does not survive activity recreation,
    // so the stack restarts at Home.
    val nav = remember { mutableStateListOf<Screen>(Screen.Home) } // Main Nav stack.
    val current = nav.last() // current screen at that moment.
    val canPop = nav.size > 1

    /** Policy screens are pushed; switching tabs replaces the stack. */
    fun open(screen: Screen) {
        // A push keeps the tab underneath, e.g. [Apps] becomes [Apps, Policy(pkg)], and back
        // returns to [Apps].
        if (screen is Screen.Policy) {
            nav.add(screen)
            return
        }
        // Tab switches leave no history, so back from a tab is not intercepted and goes to the
        // system default.
        nav.clear()
        nav.add(screen)
    }

    // When disabled, at a single entry, the system handles back instead.
    BackHandler(enabled = canPop) { nav.removeAt(nav.lastIndex) }

    if (current is Screen.Policy) {
        // Full screen policy editor, shown without the scaffold.
        PolicyEditorScreen(
            packageName = current.packageName,
            onBack = { nav.removeAt(nav.lastIndex) },
        )
        // Returning here keeps the Scaffold and bottom bar out of composition while the editor is
        // shown.
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = current == tab.screen,
                        onClick = { open(tab.screen) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        val mod = Modifier.padding(padding)
        when (current) {
            // Home can jump to another tab through onOpenTab, which goes through open() and so
            // replaces the stack.
            Screen.Home -> HomeScreen(
                modifier = mod,
                onOpenApp = { pkg -> open(Screen.Policy(pkg)) },
                onOpenTab = { screen -> open(screen) },
            )
            Screen.Apps -> AppListScreen(
                modifier = mod,
                onOpenApp = { pkg -> open(Screen.Policy(pkg)) },
            )
            Screen.Audit -> AuditScreen(mod)
            Screen.Settings -> SettingsScreen(mod)
            is Screen.Policy -> Unit // handled above
        }
    }
}

// ===== Top-level navigation ===================================================

private data class Tab(val screen: Screen, val label: String, val icon: ImageVector)
