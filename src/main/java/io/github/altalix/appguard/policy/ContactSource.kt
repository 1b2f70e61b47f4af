package io.github.altalix.appguard.policy

/**
 * A contact personal-data source AppGuard can protect, and the concrete
 * ContentProvider authorities it maps to.
 */
data class ContactSource(
    val id: String,
    val label: String,
    val description: String,
    val authorities: Set<String>,
)
