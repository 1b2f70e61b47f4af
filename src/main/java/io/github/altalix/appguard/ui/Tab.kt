package io.github.altalix.appguard.ui

import androidx.compose.ui.graphics.vector.ImageVector

// ===== Top-level navigation ===================================================

private data class Tab(val screen: Screen, val label: String, val icon: ImageVector)
