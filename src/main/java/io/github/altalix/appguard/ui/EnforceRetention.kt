package io.github.altalix.appguard.ui

import io.github.altalix.appguard.AppGuardApp

/** Applies the configured audit-retention setting from the current global config. */
internal fun enforceRetention(app: AppGuardApp) {
    // Reads the global config at call time, so later changes need another call.
    app.audit.enforceRetention(app.policies.state.value.global)
}
