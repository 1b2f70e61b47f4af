package io.github.altalix.appguard.apps

/** A lightweight row model for the app picker. */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    /** Non-null when the package is on the built-in protected list. */
    val protectedReason: String?,
)
