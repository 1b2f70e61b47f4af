package io.github.altalix.appguard.config

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.PolicyTemplate
import io.github.altalix.appguard.policy.RestartAdvisor
import io.github.altalix.appguard.policy.Templates
import io.github.altalix.appguard.policy.UiSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.io.IOException

/**
 * The configuration: kept as one JSON file in the app's private storage (written atomically,
 * loaded at construction) and published after every change to the shared preferences
 * [PREFS] that the module reads: `schema`, `global` and one [PolicySchema.policyKey] entry per
 * policy. Every operation is synchronous and serialized.
 */
class PolicyRepository(context: Context) {

    private val context = context.applicationContext
    private val file = AtomicFile(File(this.context.filesDir, FILE_NAME))

    private val _state = MutableStateFlow(load())
    val state: StateFlow<ConfigState> = _state.asStateFlow()

    private val _publishStatus = MutableStateFlow(PublishStatus())
    /** Whether scoped apps can read the published configuration, and the last problem met. */
    val publishStatus: StateFlow<PublishStatus> = _publishStatus.asStateFlow()

    /** Publishes the current state again, e.g. at app start. */
    @Synchronized
    fun republish() = publish(_state.value)

    fun updateGlobal(transform: (GlobalSettings) -> GlobalSettings) = change { it.copy(global = transform(it.global)) }

    fun updateUi(transform: (UiSettings) -> UiSettings) = change { it.copy(ui = transform(it.ui)) }

    /** Saves [policy] with updatedAt stamped, and startupChangedAt when startup fields differ. */
    fun savePolicy(policy: AppPolicy) = change { s ->
        s.copy(policies = s.policies + (policy.packageName to stamp(s.policies[policy.packageName], policy)))
    }

    /** Saves a sanitized user template, replacing the one with its id; the oldest go past the cap. */
    fun saveTemplate(template: PolicyTemplate) = change { s ->
        val t = Templates.sanitize(template)
        s.copy(templates = (s.templates.filterNot { it.id == t.id } + t).takeLast(Templates.MAX_USER_TEMPLATES))
    }

    /** Turns each package's policy on or off, creating a policy where there is none. */
    fun bulkSetEnabled(packages: List<String>, enabled: Boolean) = changePolicies(packages) { it.copy(enabled = enabled) }

    fun bulkApplyTemplate(packages: List<String>, template: PolicyTemplate) = changePolicies(packages) { Templates.apply(template, it) }

    /** Drops the policies of packages not in [installed]; returns how many went. */
    fun cleanUninstalledPolicies(installed: Set<String>): Int {
        var removed = 0
        change { s ->
            val kept = s.policies.filterKeys { it in installed }
            removed = s.policies.size - kept.size
            s.copy(policies = kept)
        }
        return removed
    }

    fun disableAllPolicies() = changePolicies(_state.value.policies.keys.toList()) { it.copy(enabled = false) }

    /** Replaces the whole configuration, e.g. from a restored backup. */
    fun importConfig(config: ConfigState) = change { config }

    private fun changePolicies(packages: List<String>, transform: (AppPolicy) -> AppPolicy) = change { s ->
        val changed = packages.associateWith { pkg ->
            val old = s.policies[pkg]
            val new = transform(old ?: AppPolicy(pkg))
            if (new == old) old else stamp(old, new)
        }
        s.copy(policies = s.policies + changed)
    }

    private fun stamp(old: AppPolicy?, new: AppPolicy): AppPolicy {
        val now = System.currentTimeMillis()
        val startup = if (RestartAdvisor.startupFieldsDiffer(old, new)) now else old?.startupChangedAt ?: new.startupChangedAt
        return new.copy(updatedAt = now, startupChangedAt = startup)
    }

    @Synchronized
    private fun change(transform: (ConfigState) -> ConfigState) {
        val next = transform(_state.value)
        _state.value = next
        val saveError = try {
            save(next)
            null
        } catch (e: IOException) {
            "Could not save the configuration: ${e.message}"
        }
        publish(next, saveError)
    }

    private fun load(): ConfigState = try {
        PolicySchema.json.decodeFromString(ConfigState.serializer(), String(file.readFully(), Charsets.UTF_8))
    } catch (_: IOException) {
        ConfigState() // never saved yet
    } catch (_: IllegalArgumentException) {
        ConfigState() // unreadable; the next change overwrites it
    }

    private fun save(state: ConfigState) {
        val out = file.startWrite()
        try {
            out.write(PolicySchema.json.encodeToString(ConfigState.serializer(), state).toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: IOException) {
            file.failWrite(out)
            throw e
        }
    }

    /**
     * Writes the records in one commit, clearing stale keys. World-readable where the framework
     * allows it (the Xposed framework relaxes the check); otherwise private, which scoped apps
     * cannot read.
     */
    private fun publish(state: ConfigState, problem: String? = null) {
        var remote = false
        val error = try {
            val prefs: SharedPreferences = try {
                @Suppress("DEPRECATION")
                context.getSharedPreferences(PREFS, Context.MODE_WORLD_READABLE).also { remote = true }
            } catch (_: SecurityException) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }
            val editor = prefs.edit().clear()
                .putInt("schema", PolicySchema.SCHEMA)
                .putString("global", PolicySchema.encodeGlobal(state.global))
            state.policies.forEach { (pkg, p) -> editor.putString(PolicySchema.policyKey(pkg), PolicySchema.encodePolicy(p)) }
            if (editor.commit()) null else "Could not write the shared configuration."
        } catch (e: RuntimeException) {
            "Could not write the shared configuration: ${e.message}"
        }
        val last = if (error == null) System.currentTimeMillis() else _publishStatus.value.lastPublishedAt
        _publishStatus.value = PublishStatus(remote, problem ?: error, last)
    }

    private companion object {
        /** The shared preferences the module reads. */
        const val PREFS = "policies"
        const val FILE_NAME = "config.json"
    }
}
