package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp

/** Loads the current installed package names. IO-bound; safe to call from Dispatchers.IO. */
internal suspend fun loadInstalledPackageNames(app: AppGuardApp): Set<String> =
    app.apps.load().map { it.packageName }.toSet()
