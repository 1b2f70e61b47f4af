package io.github.altalix.appguard.policy

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The published form of the configuration: an int `schema`, the `global` settings and one
 * [policyKey] entry per package, each a JSON string. Shared by the app that writes it and the
 * module that reads it.
 */
object PolicySchema {
    /** Version of the published records; a reader accepts only the versions it knows. */
    const val SCHEMA = 1

    /** Unknown keys are skipped, so a record written by a newer app still decodes. */
    val json: Json = Json { ignoreUnknownKeys = true }

    /** Android's rule: two or more dot-separated segments, each a letter then letters, digits or '_'. */
    private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    fun isValidPackageName(name: String): Boolean = name.length <= 255 && PACKAGE_NAME.matches(name)

    fun isSupportedSchema(schema: Int): Boolean = schema == SCHEMA

    /** Preference key holding [pkg]'s policy. */
    fun policyKey(pkg: String): String = "policy.$pkg"

    /** Null when missing or corrupt. */
    fun decodeGlobal(raw: String?): GlobalSettings? = decode(GlobalSettings.serializer(), raw)

    /** Null when missing, corrupt or saved for another package. */
    fun decodePolicy(packageName: String, raw: String?): AppPolicy? =
        decode(AppPolicy.serializer(), raw)?.takeIf { it.packageName == packageName }

    fun encodeGlobal(global: GlobalSettings): String = json.encodeToString(GlobalSettings.serializer(), global)

    fun encodePolicy(policy: AppPolicy): String = json.encodeToString(AppPolicy.serializer(), policy)

    /** SerializationException is an IllegalArgumentException, as are failed value checks. */
    private fun <T> decode(serializer: KSerializer<T>, raw: String?): T? {
        if (raw.isNullOrEmpty()) return null
        return try {
            json.decodeFromString(serializer, raw)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
