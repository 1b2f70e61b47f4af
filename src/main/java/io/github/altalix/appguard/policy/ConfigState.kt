package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * Root configuration state. Every field has a default, so missing fields
 * deserialize to their defaults and default values may be omitted when encoding.
 */
@Serializable
data class ConfigState(
    val schema: Int = 1,
    val global: GlobalSettings = GlobalSettings(),
    val policies: Map<String, AppPolicy> = emptyMap(),
    val ui: UiSettings = UiSettings(),
    val templates: List<PolicyTemplate> = emptyList(),
)
