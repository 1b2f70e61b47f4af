// Stand-in for Compose UI's Android-only LocalContext (Compose for desktop, which renders the app
// here, has none): the Context a composable runs in, provided by the activity's setContent.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
