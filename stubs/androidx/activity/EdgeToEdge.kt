// Stand-in for androidx.activity's enableEdgeToEdge and SystemBarStyle (AndroidX Activity is an
// AAR that no registry here serves as a jar): lays the window out behind the system bars, with the
// given scrims and matching light or dark bar icons.
package androidx.activity

import android.content.res.Configuration
import android.graphics.Color
import android.view.WindowInsetsController

class SystemBarStyle private constructor(
    private val lightScrim: Int,
    private val darkScrim: Int,
    /** True for light icons on a dark bar, false for dark icons, null to follow the night mode. */
    private val darkBar: Boolean?,
) {
    internal fun isDark(night: Boolean): Boolean = darkBar ?: night
    internal fun scrim(night: Boolean): Int = if (isDark(night)) darkScrim else lightScrim

    companion object {
        fun auto(lightScrim: Int, darkScrim: Int): SystemBarStyle = SystemBarStyle(lightScrim, darkScrim, null)
        fun light(scrim: Int, darkScrim: Int): SystemBarStyle = SystemBarStyle(scrim, darkScrim, false)
        fun dark(scrim: Int): SystemBarStyle = SystemBarStyle(scrim, scrim, true)
    }
}

fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.argb(0xe6, 0xFF, 0xFF, 0xFF), Color.argb(0x80, 0x1b, 0x1b, 0x1b)),
) {
    // Compose for desktop composes off the activity's thread; window changes belong on it.
    runOnUiThread {
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.setDecorFitsSystemWindows(false)
        @Suppress("DEPRECATION")
        window.statusBarColor = statusBarStyle.scrim(night)
        @Suppress("DEPRECATION")
        window.navigationBarColor = navigationBarStyle.scrim(night)
        val lightBars = (if (statusBarStyle.isDark(night)) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) or
            (if (navigationBarStyle.isDark(night)) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        window.decorView.windowInsetsController?.setSystemBarsAppearance(
            lightBars,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    }
}
