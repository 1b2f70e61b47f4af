/*
 * Reads the hook status entries recorded for one package from the application's audit object.
 */
package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.audit.HookStatus

internal fun loadHookStatus(app: AppGuardApp, packageName: String): List<HookStatus> =
    app.audit.hookStatus(packageName)
