package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/**
 * The envelope for the export/import: the complete current configuration plus provenance
 * fields. The magic `format` ("appguard-backup") identifies an AppGuard backup. `version`,
 * `exportedAt` and `appVersion` have defaults and decode with them when absent.
 */
@Serializable
data class ConfigBackup(
    /** Magic marker; expected to be [FORMAT]. */
    val format: String,
    /** Schema version of the envelope. */
    val version: Int = VERSION,
    val exportedAt: Long = 0L,
    val appVersion: String = "",
    val config: ConfigState,
) {
    /**
     * MAX_CHARS works out to 2 * 1024 * 1024 = 2,097,152 characters.
     */
    companion object {
        const val FORMAT = "appguard-backup"
        /**
         * Also the decode default for `version`, so a backup without that field reads as version
         * 1.
         */
        const val VERSION = 1
        /** Upper bound on the import input size, in characters. */
        const val MAX_CHARS = 2 * 1024 * 1024
    }
}
