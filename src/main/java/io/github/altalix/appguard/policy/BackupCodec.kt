package io.github.altalix.appguard.policy

/** The outcome of reading a backup: a configuration to confirm, or why the file was refused. */
sealed interface ImportResult {
    /** [notes] tell the user what was dropped or adjusted on the way in. */
    data class Ok(val config: ConfigState, val notes: List<String>) : ImportResult
    data class Rejected(val reason: String) : ImportResult
}

/** Writes the whole configuration as a [ConfigBackup] and reads one back. */
object BackupCodec {

    fun export(state: ConfigState, exportedAt: Long, appVersion: String): String =
        PolicySchema.json.encodeToString(
            ConfigBackup.serializer(),
            ConfigBackup(ConfigBackup.FORMAT, ConfigBackup.VERSION, exportedAt, appVersion, state),
        )

    /**
     * Rejects an empty, oversized, unreadable, foreign or newer file with a reason; otherwise
     * returns the configuration with what the engine cannot hold dropped or sanitized, each noted.
     */
    fun import_(text: String?): ImportResult {
        if (text.isNullOrBlank()) return ImportResult.Rejected("The file is empty.")
        // Checked first so an oversized file never reaches the parser.
        if (text.length > ConfigBackup.MAX_CHARS) return ImportResult.Rejected("The file is too large to be an AppGuard backup.")
        val backup = try {
            PolicySchema.json.decodeFromString(ConfigBackup.serializer(), text)
        } catch (_: IllegalArgumentException) {
            return ImportResult.Rejected("The file is not an AppGuard backup.")
        }
        if (backup.format != ConfigBackup.FORMAT) return ImportResult.Rejected("The file is not an AppGuard backup (format \"${backup.format.take(40)}\").")
        if (backup.version > ConfigBackup.VERSION) {
            return ImportResult.Rejected("The backup was made by a newer AppGuard (version ${backup.version}); update the app first.")
        }
        val notes = mutableListOf<String>()
        val config = backup.config
        // A policy must be stored under its own, well-formed package name.
        val policies = config.policies.filter { (pkg, p) -> PolicySchema.isValidPackageName(pkg) && p.packageName == pkg }
        if (policies.size < config.policies.size) notes += "Skipped ${config.policies.size - policies.size} policies with an invalid package name."
        val sanitized = config.templates.map { Templates.sanitize(it) }
        val changed = sanitized.zip(config.templates).count { (a, b) -> a != b }
        if (changed > 0) notes += "Adjusted $changed templates to what AppGuard can enforce."
        val templates = sanitized.take(Templates.MAX_USER_TEMPLATES)
        if (templates.size < sanitized.size) notes += "Kept the first ${Templates.MAX_USER_TEMPLATES} templates."
        val g = config.global
        val global = g.copy(
            retentionDays = g.retentionDays.coerceIn(GlobalSettings.MIN_RETENTION_DAYS, GlobalSettings.MAX_RETENTION_DAYS),
            maxEvents = g.maxEvents.coerceIn(GlobalSettings.MIN_MAX_EVENTS, GlobalSettings.MAX_MAX_EVENTS),
        )
        if (global != g) notes += "Brought the audit retention settings into range."
        return ImportResult.Ok(config.copy(global = global, policies = policies, templates = templates), notes)
    }
}
