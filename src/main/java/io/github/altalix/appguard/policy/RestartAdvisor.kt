package io.github.altalix.appguard.policy

/**
 * Restart advisor: decides whether saving a policy means the target app must be restarted before the
 * policy fully applies. A targeted process that has not reported a start *after*
 * [AppPolicy.startupChangedAt] has not enforced the policy yet. Timestamps are passed in so the
 * decision is testable off-device.
 */
object RestartAdvisor {
  /**
   * Would [new] change startup-only state relative to [old]? True for a new enabled app, for turning an
   * app on, for any deviceInfo mode change, and for a device profile change while deviceInfo is not ALLOW.
   */
  fun startupFieldsDiffer(old: AppPolicy?, new: AppPolicy): Boolean {
    // A new but disabled app needs no restart.
    if (old == null) return new.enabled // a brand-new enabled app has not started with policy
    if (!old.enabled && new.enabled) return true
    val oldId = old.identifiers
    val newId = new.identifiers
    // Any deviceInfo change counts, including a change to ALLOW.
    if (oldId.deviceInfo != newId.deviceInfo) return true
    // A profile change only counts while the new deviceInfo mode is not ALLOW.
    if (newId.deviceInfo != Mode.ALLOW && oldId.deviceProfile != newId.deviceProfile) return true
    return false
  }

  /**
   * Does [policy] need a target-app launch before it takes effect? [lastStartReportAt] is the newest
   * start report from the target process, null if it has never reported. False when the app is not
   * enabled.
   */
  fun needsRestart(policy: AppPolicy, lastStartReportAt: Long?): Boolean {
    if (!policy.enabled) return false
    // No report means the process has never started since the change. A report at the same
    // millisecond as startupChangedAt counts as after it.
    if (lastStartReportAt == null) return true
    // A start report is only evidence if it arrived after the change.
    return lastStartReportAt < policy.startupChangedAt
  }
}
