package io.github.altalix.appguard.hook

import android.provider.Settings
import de.robv.android.xposed.XC_MethodHook
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.Redact

/**
 * Android ID — `Settings.Secure.getString(cr, "android_id")`. SIMULATE returns the policy's stable
 * synthetic ID; other settings pass untouched and unaudited.
 */
object AndroidIdHooks {

    private val depth = ThreadLocal<IntArray>()

    fun install(rt: HookRuntime): String {
        val count = hookAllDeclared(Settings.Secure::class.java, "getString", Read(rt))
        check(count > 0) { "Settings.Secure.getString not found" }
        return "Settings.Secure.getString overloads hooked: $count"
    }

    private class Read(rt: HookRuntime) : GuardedHook(rt, Feature.ANDROID_ID, depth) {

        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            if (param.args.getOrNull(1) != Settings.Secure.ANDROID_ID) return
            val api = "Settings.Secure.getString(android_id)"
            if (policy.androidId != Mode.SIMULATE) {
                runtime.record(policy, Category.IDENTIFIERS, api, policy.androidId, AuditAction.OBSERVED,
                    Outcome.SUCCEEDED, "passed through")
                return
            }
            param.result = policy.syntheticAndroidId
            runtime.record(policy, Category.IDENTIFIERS, api, Mode.SIMULATE, AuditAction.SIMULATED,
                Outcome.SUCCEEDED, Redact.value(policy.syntheticAndroidId, policy.redact))
        }
    }
}
