/*
 * Shows a snackbar naming the saved template in quotes.
 */
package io.github.altalix.appguard.ui

import androidx.compose.material3.SnackbarHostState

import io.github.altalix.appguard.policy.PolicyTemplate

/**
 * Suspends the caller until the snackbar goes away.
 */
internal suspend fun showSavedSnackbar(state: SnackbarHostState, template: PolicyTemplate) {
    state.showSnackbar("Saved \"${template.name}\"")
}
