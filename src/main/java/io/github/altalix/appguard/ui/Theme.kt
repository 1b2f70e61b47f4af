/*
 * Chooses the Material 3 colour scheme from the user's UiSettings and wraps composable content in
 * MaterialTheme. isAppInDarkTheme turns the theme mode into a dark flag, reading the system
 * setting only for SYSTEM. AppGuardTheme uses that flag to pick either a wallpaper-based dynamic
 * scheme or one of the two fixed schemes, Light and Dark, defined at the end of the file.
 */
package io.github.altalix.appguard.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import io.github.altalix.appguard.policy.ThemeMode
import io.github.altalix.appguard.policy.UiSettings

/**
 * Must run inside composition because the SYSTEM branch reads the current configuration through
 * Compose; LIGHT and DARK ignore the device setting.
 */
@Composable
fun isAppInDarkTheme(ui: UiSettings): Boolean =
        when (ui.theme) {
            ThemeMode.SYSTEM -> isSystemInDarkTheme()
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
        }

/**
 * App theme honouring the user's [UiSettings] (theme + dynamic color).
 *
 * When Material You is enabled and the device is Android 12+, dynamic wallpaper colours are used; otherwise
 * the hand-picked light/dark schemes below apply.
 */
@Composable
fun AppGuardTheme(ui: UiSettings, content: @Composable () -> Unit) {
    val dark = isAppInDarkTheme(ui)
    val scheme =
            when {
                // Dynamic colour needs both the user flag and API 31 or higher, since the dynamic
                // scheme functions only exist there; with the flag on but an older device, control
                // falls through to the fixed schemes.
                ui.dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    val context = LocalContext.current
                    if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                }
                // For example, theme DARK with dynamicColor off gives Dark, and SYSTEM on a
                // light-mode device with dynamicColor off gives Light.
                dark -> Dark
                else -> Light
            }
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Colour roles not set here keep lightColorScheme's defaults.
 */
private val Light: ColorScheme =
        lightColorScheme(
                primary = Color(0xFF1B6B55),
                onPrimary = Color.White,
                primaryContainer = Color(0xFFA6F2D6),
                onPrimaryContainer = Color(0xFF002118),
                secondary = Color(0xFF4C6359),
                secondaryContainer = Color(0xFFCEE9DB),
                onSecondaryContainer = Color(0xFF082018),
                tertiary = Color(0xFF3E6374),
                tertiaryContainer = Color(0xFFC2E8FC),
                onTertiaryContainer = Color(0xFF001F2A),
                background = Color(0xFFF5FBF6),
                surface = Color(0xFFF5FBF6),
                error = Color(0xFFBA1A1A),
        )

/**
 * Dark reuses Light's container colours as its on-container colours, e.g. onPrimaryContainer
 * equals Light's primaryContainer.
 */
private val Dark: ColorScheme =
        darkColorScheme(
                primary = Color(0xFF8AD6BA),
                onPrimary = Color(0xFF00382A),
                primaryContainer = Color(0xFF00513F),
                onPrimaryContainer = Color(0xFFA6F2D6),
                secondary = Color(0xFFB3CCC0),
                secondaryContainer = Color(0xFF354B42),
                onSecondaryContainer = Color(0xFFCEE9DB),
                tertiary = Color(0xFFA6CCDF),
                tertiaryContainer = Color(0xFF254B5B),
                onTertiaryContainer = Color(0xFFC2E8FC),
                background = Color(0xFF0F1512),
                surface = Color(0xFF0F1512),
                error = Color(0xFFFFB4AB),
        )
