package io.github.altalix.appguard.policy

/**
 * Built-in policy templates plus helpers to list, look up, capture, apply and sanitize
 * templates. Built-in templates are followed by the user's own templates in [all].
 */
object Templates {
    /** Maximum length of a template name. */
    const val MAX_NAME = 40

    /** Maximum number of user templates. */
    const val MAX_USER_TEMPLATES = 50

    /** The modes a template may carry; anything else collapses to DEFAULT. */
    private val TEMPLATE_MODES = setOf(Mode.DEFAULT, Mode.ALLOW, Mode.RESTRICT)

    /**
     * Fields not named here take the PolicyTemplate constructor defaults. Ids must stay in sync
     * with the builtIn check in sanitize.
     */
    val BUILT_IN: List<PolicyTemplate> = listOf(
        PolicyTemplate(
            id = "builtin.strict",
            name = "Strict",
            location = Mode.RESTRICT,
            clipboard = Mode.RESTRICT,
            sensors = Mode.RESTRICT,
            sensorGroups = setOf("motion", "compass"),
            network = Mode.RESTRICT,
            contacts = Mode.RESTRICT,
            telephony = Mode.RESTRICT,
            builtIn = true,
        ),
        PolicyTemplate(
            id = "builtin.personal",
            name = "Personal data guard",
            clipboard = Mode.RESTRICT,
            contacts = Mode.RESTRICT,
            builtIn = true,
        ),
        PolicyTemplate(
            id = "builtin.antitrack",
            name = "Anti-tracking",
            location = Mode.RESTRICT,
            network = Mode.RESTRICT,
            telephony = Mode.RESTRICT,
            builtIn = true,
        ),
        PolicyTemplate(
            id = "builtin.clipboard",
            name = "Clipboard guard",
            clipboard = Mode.RESTRICT,
            builtIn = true,
        ),
        PolicyTemplate(
            id = "builtin.audit",
            name = "Audit only",
            location = Mode.ALLOW,
            clipboard = Mode.ALLOW,
            sensors = Mode.ALLOW,
            network = Mode.ALLOW,
            contacts = Mode.ALLOW,
            telephony = Mode.ALLOW,
            builtIn = true,
        ),
    )

    /**
     * Built-ins come first, so a user template that reuses a built-in id is shadowed in byId.
     */
    fun all(user: List<PolicyTemplate>): List<PolicyTemplate> = BUILT_IN + user

    /**
     * Returns null when no id matches; with duplicate ids the first entry wins.
     */
    fun byId(user: List<PolicyTemplate>, id: String): PolicyTemplate? =
        all(user).firstOrNull { it.id == id }

    /**
     * Save the live policy's domains as a reusable user template. The result is sanitized,
     * so unsupported modes collapse to DEFAULT.
     */
    fun fromPolicy(id: String, name: String, policy: AppPolicy): PolicyTemplate =
        sanitize(
            PolicyTemplate(
                id = id,
                name = name,
                location = policy.location.mode,
                clipboard = policy.clipboard.mode,
                sensors = policy.sensors.mode,
                sensorGroups = policy.sensors.restrictedGroups,
                network = policy.network.mode,
                contacts = policy.contacts.mode,
                contactSources = policy.contacts.restrictedSources,
                telephony = policy.telephony.mode,
                auditEnabled = policy.auditEnabled,
            ),
        )

    /**
     * Apply [template] onto [existing] and return the new policy: the policy is engaged and
     * every domain, plus the audit flag, is overwritten with the sanitized template's values.
     */
    fun apply(template: PolicyTemplate, existing: AppPolicy): AppPolicy {
        // Sanitized again here so a stored or hand-built template can never push an unsupported
        // mode or unknown id into the policy.
        val t = sanitize(template)
        // Location, clipboard, network and telephony keep their other fields from existing, while
        // sensors and contacts are rebuilt from the template alone.
        return existing.copy(
            enabled = true,
            location = existing.location.copy(mode = t.location),
            clipboard = existing.clipboard.copy(mode = t.clipboard),
            sensors = SensorPolicy(
                mode = t.sensors,
                restrictedGroups = t.sensorGroups,
            ),
            network = existing.network.copy(mode = t.network),
            contacts = ContactsPolicy(
                mode = t.contacts,
                restrictedSources = t.contactSources,
            ),
            telephony = existing.telephony.copy(mode = t.telephony),
            auditEnabled = t.auditEnabled,
        )
    }

    /**
     * Normalize a template to what the engine can enforce: unsupported modes collapse to
     * DEFAULT, the name is trimmed and capped (falling back to "Template" when empty), and
     * unknown group/source ids are dropped.
     */
    fun sanitize(t: PolicyTemplate): PolicyTemplate {
        // Trimmed before capping so surrounding spaces don't use up the 40 characters; a blank
        // name becomes "Template".
        val name = t.name.trim().take(MAX_NAME).ifEmpty { "Template" }
        // Unknown group ids are dropped and duplicates collapse in the set.
        val groups = t.sensorGroups.filter { SensorGroups.byId(it) != null }.toSet()
        val sources = t.contactSources.filter { ContactSources.byId(it) != null }.toSet()
        return t.copy(
            name = name,
            location = allowed(t.location), clipboard = allowed(t.clipboard), sensors = allowed(t.sensors), sensorGroups = groups,
            network = allowed(t.network), contacts = allowed(t.contacts), contactSources = sources, telephony = allowed(t.telephony),
            // builtIn is kept only for templates whose id is one of the built-ins.
            builtIn = t.builtIn && BUILT_IN.any { it.id == t.id },
        )
    }

    /**
     * For example, any mode other than DEFAULT, ALLOW or RESTRICT becomes DEFAULT.
     */
    private fun allowed(m: Mode): Mode = if (m !in TEMPLATE_MODES) Mode.DEFAULT else m
}
