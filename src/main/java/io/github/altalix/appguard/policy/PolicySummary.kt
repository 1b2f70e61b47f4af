package io.github.altalix.appguard.policy

/** Which privacy categories an effective policy actively controls. Pure JVM, no Android. */
object PolicySummary {
  /** EffectivePolicy categories AppGuard surfaces as user-facing controls, in display order. */
  val PRIVACY_CATEGORIES: List<Category> = listOf(
    Category.LOCATION, Category.NETWORK, Category.TELEPHONY, Category.IDENTIFIERS,
    Category.CONTACTS, Category.CLIPBOARD, Category.SENSORS,
    // Category.SYSTEM is deliberately excluded: it is not a privacy category.
  )

  /** Privacy categories whose effective mode is anything other than ALLOW (in [PRIVACY_CATEGORIES] order). Identifiers count as one category even though it's two modes. Sensors count only when restricted. */
  fun activeCategories(e: EffectivePolicy): List<Category> = PRIVACY_CATEGORIES.filter { c ->
    when (c) {
      // Each check is against ALLOW, so any mode other than ALLOW counts as active.
      Category.LOCATION -> e.location != Mode.ALLOW
      Category.NETWORK -> e.network != Mode.ALLOW
      Category.TELEPHONY -> e.telephony != Mode.ALLOW
      // Either identifier mode being non-ALLOW makes IDENTIFIERS active, and it is listed once,
      // not twice.
      Category.IDENTIFIERS -> e.androidId != Mode.ALLOW || e.deviceInfo != Mode.ALLOW
      Category.CONTACTS -> e.contacts != Mode.ALLOW
      Category.CLIPBOARD -> e.clipboard != Mode.ALLOW
      // Equality with RESTRICT, not inequality with ALLOW: any other non-ALLOW sensor mode is not
      // reported as active.
      Category.SENSORS -> e.sensors == Mode.RESTRICT
      // Keeps the when exhaustive without an else; the filter never reaches it because SYSTEM is
      // not in PRIVACY_CATEGORIES.
      Category.SYSTEM -> false // never surfaced as an active control
    }
  }

  /** [activeCategories] for a single package + saved policy. Empty if the policy does not resolve. */
  fun activeCategories(packageName: String, policy: AppPolicy?, global: GlobalSettings): List<Category> =
    PolicyResolver.resolve(packageName, policy, global)?.let { activeCategories(it.effective) } ?: emptyList()
}
