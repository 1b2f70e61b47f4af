/*
 * Hooks every declared overload of five ClipboardManager read methods with a shared Read hook
 * class, each instance bound to one method name and its restricted return value. Before each call
 * the hook checks the effective policy and either substitutes that value and records a RESTRICTED
 * event, or records an OBSERVED one and lets the call run.
 */
package io.github.altalix.appguard.hook

import android.content.ClipboardManager

import de.robv.android.xposed.XC_MethodHook

import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome

/**
 * Clipboard — only read methods: getters and has-checks. Writers are not hooked.
 *
 * Reads are OBSERVED (audited) unless the policy is [Mode.RESTRICT], which returns an empty clipboard.
 */
object ClipboardHooks {

    private val depth = ThreadLocal<IntArray>()

    // method → what "restricted" returns
    private val READS: Map<String, Any?> = linkedMapOf(
        "getPrimaryClip" to null,
        "getPrimaryClipDescription" to null,
        "getText" to null,
        "hasPrimaryClip" to false,
        "hasText" to false,
    )

    fun install(rt: HookRuntime): String {
        // Maps each method name to the overload count from hookAllDeclared, in READS order, e.g.
        // "getPrimaryClip=1, getText=1, hasText=0".
        val results = READS.mapValues { (name, restricted) ->
            hookAllDeclared(ClipboardManager::class.java, name, Read(rt, name, restricted))
        }
        // Only getPrimaryClip must be found; any other method may hook zero overloads and install
        // still succeeds.
        check(results.getValue("getPrimaryClip") > 0) { "ClipboardManager.getPrimaryClip not found" }
        return "overloads hooked: " + results.entries.joinToString { "${it.key}=${it.value}" }
    }

    private class Read(rt: HookRuntime, name: String, private val restricted: Any?) :
        GuardedHook(rt, Feature.CLIPBOARD, depth) {

        private val api = "ClipboardManager.$name"

        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            if (policy.clipboard == Mode.RESTRICT) {
                // Setting the result in before() makes Xposed skip the real method, so the app
                // gets null or false instead of clipboard data.
                param.result = restricted
                runtime.record(policy, Category.CLIPBOARD, api, Mode.RESTRICT, AuditAction.RESTRICTED,
                    Outcome.SUCCEEDED, "returned empty clipboard")
                return
            }
            // record that this app is reading the clipboard.
            runtime.record(policy, Category.CLIPBOARD, api, policy.clipboard, AuditAction.OBSERVED,
                Outcome.SUCCEEDED, "passed through")
        }
    }
}
