/*
 * Tests PolicyRepository from two sides: the stored state and what the hooked side reads. Fresh
 * PolicyRepository instances built on the same app show what survives in storage.
 * RemotePolicySource, opened on the published "policies" preferences file, shows the effective
 * policy a target process would resolve. Each test changes state through app.policies first and
 * then checks both views.
 */
package io.github.altalix.appguard.config

import android.content.Context
import de.robv.android.xposed.XSharedPreferences
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.hook.RemotePolicySource
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.ClipboardPolicy
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.IdentifierPolicy
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.NetworkPolicy
import io.github.altalix.appguard.policy.PolicySchema
import io.github.altalix.appguard.policy.PolicyTemplate
import io.github.altalix.appguard.policy.Resolution
import io.github.altalix.appguard.policy.Templates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolicyRepositoryTest {

    private val app = RuntimeEnvironment.getApplication() as AppGuardApp
    /**
     * These are getters, so every use reads app.policies and the "policies" SharedPreferences
     * again rather than holding an earlier instance.
     */
    private val repo get() = app.policies
    private val prefs get() = app.getSharedPreferences("policies", Context.MODE_PRIVATE)

    /** What the module in [pkg]'s process resolves from the published file. */
    private fun published(pkg: String): Resolution? {
        // XSharedPreferences is pointed at the directory holding the "policies" file, so
        // RemotePolicySource reads the same file the repository writes. The finally block clears
        // the property again even when the open or an assertion fails.
        System.setProperty(XSharedPreferences.PREFS_DIR_PROPERTY, app.getSharedPreferencesPath("policies").parent)
        try {
            val source = RemotePolicySource.open(pkg)!!
            // A null result means nothing is published for pkg. Any lastProblem fails the test, so
            // a null caused by a read error cannot pass as "no policy".
            return source.current().also { assertNull(source.lastProblem) }
        } finally {
            System.clearProperty(XSharedPreferences.PREFS_DIR_PROPERTY)
        }
    }

    @Test
    fun savedPolicyOutlivesTheRepositoryAndPublishesTheEffectivePolicyItImplies() {
        // The MAPS policy sets no location, so its effective location can only come from this
        // global default.
        repo.updateGlobal { it.copy(defaults = it.defaults.copy(location = Mode.RESTRICT)) }
        repo.savePolicy(AppPolicy(MAPS, enabled = true, clipboard = ClipboardPolicy(Mode.RESTRICT), network = NetworkPolicy(Mode.SIMULATE)))

        // A new repository built on the same app has only storage to read from, so these checks
        // prove the save persisted.
        val saved = PolicyRepository(app).state.value.policies.getValue(MAPS)
        assertEquals(Mode.SIMULATE, saved.network.mode)
        // On a first save, startupChangedAt takes the same stamp as updatedAt.
        assertTrue(saved.updatedAt > 0 && saved.startupChangedAt == saved.updatedAt)
        assertEquals(Mode.RESTRICT, PolicyRepository(app).state.value.global.defaults.location)

        val e = published(MAPS)!!.effective
        // Location RESTRICT comes from the global default, clipboard and network come from the
        // policy, and contacts stays ALLOW because neither the policy nor the default sets it.
        assertEquals(
            listOf(Mode.RESTRICT, Mode.RESTRICT, Mode.SIMULATE, Mode.ALLOW),
            listOf(e.location, e.clipboard, e.network, e.contacts),
        )
        val status = repo.publishStatus.value
        assertNull(status.error)
        assertTrue(status.lastPublishedAt > 0)
    }

    @Test
    fun masterSwitchOffOrProtectedPackagePublishesNoPolicy() {
        repo.savePolicy(AppPolicy(MAPS, enabled = true))
        // This package is saved as enabled, yet nothing is published for it, so the repository
        // treats it as protected.
        repo.savePolicy(AppPolicy("com.android.systemui", enabled = true))
        assertNotNull(published(MAPS))
        assertNull(published("com.android.systemui"))
        repo.updateGlobal { it.copy(masterEnabled = false) }
        assertNull(published(MAPS))
    }

    @Test
    fun startupChangedAtMovesOnlyWithStartupFields() {
        repo.savePolicy(AppPolicy(MAPS, enabled = true))
        val first = repo.state.value.policies.getValue(MAPS)
        // The pause ensures the next save gets a later millisecond stamp, so a moved timestamp can
        // be told from an unchanged one.
        Thread.sleep(5)
        // A clipboard change moves updatedAt but leaves startupChangedAt alone, so clipboard is
        // not a startup field.
        repo.savePolicy(first.copy(clipboard = ClipboardPolicy(Mode.RESTRICT)))
        val second = repo.state.value.policies.getValue(MAPS)
        assertTrue(second.updatedAt > first.updatedAt)
        assertEquals(first.startupChangedAt, second.startupChangedAt)
        Thread.sleep(5)
        // An identifiers change moves both stamps together, so identifiers is a startup field.
        repo.savePolicy(second.copy(identifiers = IdentifierPolicy(deviceInfo = Mode.SIMULATE)))
        val third = repo.state.value.policies.getValue(MAPS)
        assertEquals(third.updatedAt, third.startupChangedAt)
        assertTrue(third.startupChangedAt > second.startupChangedAt)
    }

    @Test
    fun bulkTemplateCleanupAndImportChangeWhatIsPublished() {
        repo.bulkSetEnabled(listOf(MAPS, CHAT), true)
        repo.bulkApplyTemplate(listOf(CHAT), Templates.BUILT_IN.first { it.name == "Strict" })
        // Only CHAT got the "Strict" template, so MAPS keeps ALLOW while CHAT resolves to
        // RESTRICT.
        assertEquals(Mode.ALLOW, published(MAPS)!!.effective.location)
        assertEquals(Mode.RESTRICT, published(CHAT)!!.effective.location)

        // Given only MAPS as installed, cleanup removes the CHAT policy, returns 1 and deletes its
        // key from the preferences file.
        assertEquals(1, repo.cleanUninstalledPolicies(setOf(MAPS)))
        assertFalse(prefs.contains(PolicySchema.policyKey(CHAT)))
        repo.disableAllPolicies()
        // Disabling all policies leaves MAPS stored but unpublished.
        assertNull(published(MAPS))

        repo.saveTemplate(PolicyTemplate("user.1", "  Mine ", location = Mode.SIMULATE))
        // The saved name is trimmed. Saving again with the same id "user.1" replaces that template
        // rather than adding a second one.
        assertEquals(listOf(PolicyTemplate("user.1", "Mine")), repo.state.value.templates)
        repo.saveTemplate(PolicyTemplate("user.1", "Mine again", clipboard = Mode.RESTRICT))
        assertEquals(listOf(PolicyTemplate("user.1", "Mine again", clipboard = Mode.RESTRICT)), repo.state.value.templates)

        // The import replaces the whole configuration: MAPS disappears from storage and from a
        // fresh repository, and only CHAT remains and is published.
        repo.importConfig(ConfigState(policies = mapOf(CHAT to AppPolicy(CHAT, enabled = true))))
        assertEquals(setOf(CHAT), PolicyRepository(app).state.value.policies.keys)
        assertFalse(prefs.contains(PolicySchema.policyKey(MAPS)))
        assertNotNull(published(CHAT))
    }

    private companion object {
        const val MAPS = "com.example.maps"
        const val CHAT = "com.example.chat"
    }
}
