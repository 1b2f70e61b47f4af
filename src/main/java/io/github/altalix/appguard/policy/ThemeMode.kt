package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** The app's color theme. `SYSTEM` follows the OS setting. */
@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }
