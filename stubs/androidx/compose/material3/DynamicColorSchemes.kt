// Stand-in for Material 3's Android-only dynamic colour schemes (Compose for desktop, which renders
// the app here, has none): a desktop has no wallpaper to take colours from, so these are the stock
// light and dark schemes.
package androidx.compose.material3

import android.content.Context

@Suppress("UNUSED_PARAMETER")
fun dynamicLightColorScheme(context: Context): ColorScheme = lightColorScheme()

@Suppress("UNUSED_PARAMETER")
fun dynamicDarkColorScheme(context: Context): ColorScheme = darkColorScheme()
