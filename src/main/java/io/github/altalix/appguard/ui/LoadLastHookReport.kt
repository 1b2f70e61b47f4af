/*
 * Returns the audit object's last hook report time for one package.
 */
package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp

internal fun loadLastHookReport(app: AppGuardApp, packageName: String) =
    app.audit.lastHookReportTime(packageName)
