package io.github.altalix.appguard.ui

import io.github.altalix.appguard.policy.Mode

/** A selectable mode with its title and description. */
data class ModeOption(val mode: Mode, val title: String, val description: String)
