package io.github.altalix.appguard.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.altalix.appguard.AppGuardApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw edge-to-edge so content lays out behind the system bars; set up
        // before super.onCreate.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the application object is not an AppGuardApp.
        val app = application as AppGuardApp
        val policies = app.policies
        setContent {
            // Collection pauses below STARTED, so state changes are not collected while the
            // activity is in the background.
            val state by policies.state.collectAsStateWithLifecycle()
            // The theme the app actually renders drives both the Compose theme
            // (via AppGuardTheme) and the system-bar icon appearance.
            val darkTheme = isAppInDarkTheme(state.ui)
            // Re-apply the transparent bar styles whenever the rendered theme flips.
            DisposableEffect(darkTheme) {
                // In the light branch, both scrim arguments are transparent, so no scrim is drawn
                // behind either bar.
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
                // There is nothing to undo, because the next theme change applies its own bar
                // styles.
                onDispose { }
            }
            AppGuardTheme(state.ui) { App() }
        }
    }
}
