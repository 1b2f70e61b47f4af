package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** UI-only preferences. */
@Serializable
data class UiSettings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    /** Whether to use the dynamic (Material You) color palette. */
    val dynamicColor: Boolean = true,
)
