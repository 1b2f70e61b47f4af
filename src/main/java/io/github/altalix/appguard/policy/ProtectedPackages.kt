package io.github.altalix.appguard.policy

import io.github.altalix.appguard.BuildConfig

/**
 * Packages AppGuard never hooks or controls — core, emergency and telephony components whose integrity
 * or availability matters more than any app control, plus AppGuard itself.
 */
object ProtectedPackages {
  private val NEVER = setOf(
    "android", "com.android.systemui", "com.android.phone", "com.android.server.telecom",
    "com.android.emergency", "com.google.android.apps.safetyhub", "com.android.providers.settings",
    "com.android.shell", "com.android.settings", "com.android.location.fused",
    "com.google.android.gms", "com.google.android.gsf"
  )

  /**
   * AppGuard's own package is checked here rather than listed in NEVER, so reason() can tell the
   * two cases apart.
   */
  fun isProtected(packageName: String): Boolean = packageName in NEVER || packageName == BuildConfig.APPLICATION_ID

  /**
   * The Play services branch comes first, so those two get their own reason even though they are
   * also in NEVER. Unprotected packages get null.
   */
  fun reason(packageName: String): String? = when (packageName) {
    "com.google.android.gms", "com.google.android.gsf" -> "Google Play services provides location and identity to other apps; hooking it would affect every app."
    else -> if (packageName in NEVER) "System component involved in emergency calls, location or settings." else if (isProtected(packageName)) "AppGuard does not hook itself." else null
  }
}
