package io.github.altalix.appguard.hook

import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import de.robv.android.xposed.XC_MethodHook
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Carrier
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome

/**
 * Phone and SIM identity.
 *
 * RESTRICT looks like no SIM: empty operator and country, no number, no carrier. SIMULATE reports
 * the policy's carrier (MCC/MNC, name, country); the number, GID1 and carrier id stay hidden.
 * Subscription lists and records are empty in both, as each carries the real carrier and number.
 */
object TelephonyHooks {

    private val depth = ThreadLocal<IntArray>()

    fun install(rt: HookRuntime): String {
        val bound = linkedMapOf<String, Int>()
        fun hook(clazz: Class<*>, name: String, hidden: () -> Any?, simulated: ((Carrier) -> Any?)? = null) {
            bound[name] = hookAllDeclared(clazz, name, Answer(rt, "${clazz.simpleName}.$name", hidden, simulated))
        }
        val tm = TelephonyManager::class.java
        hook(tm, "getSimOperator", { "" }) { it.mccMnc }
        hook(tm, "getNetworkOperator", { "" }) { it.mccMnc }
        hook(tm, "getSimOperatorName", { "" }) { it.name }
        hook(tm, "getNetworkOperatorName", { "" }) { it.name }
        hook(tm, "getSimCountryIso", { "" }) { it.countryIso }
        hook(tm, "getNetworkCountryIso", { "" }) { it.countryIso }
        hook(tm, "getLine1Number", { null })
        hook(tm, "getGroupIdLevel1", { null })
        hook(tm, "getSimCarrierId", { TelephonyManager.UNKNOWN_CARRIER_ID })
        hook(tm, "getSimCarrierIdName", { null }) { it.name }
        // Fresh empty lists, so no two callers share one.
        val sm = SubscriptionManager::class.java
        hook(sm, "getActiveSubscriptionInfoList", { ArrayList<Any>() })
        hook(sm, "getActiveSubscriptionInfo", { null })
        hook(sm, "getActiveSubscriptionInfoForSimSlotIndex", { null })

        check(bound.getValue("getSimOperator") > 0) { "TelephonyManager.getSimOperator not found" }
        return "overloads hooked: " + bound.entries.joinToString { "${it.key}=${it.value}" }
    }

    /**
     * Answers [hidden] under RESTRICT, and under SIMULATE the [simulated] value from the carrier
     * (or [hidden] when there is none). ALLOW passes through, audited.
     */
    private class Answer(
        rt: HookRuntime,
        private val api: String,
        private val hidden: () -> Any?,
        private val simulated: ((Carrier) -> Any?)?,
    ) : GuardedHook(rt, Feature.TELEPHONY, depth) {

        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            val mode = policy.telephony
            if (mode == Mode.ALLOW) {
                runtime.record(policy, Category.TELEPHONY, api, mode, AuditAction.OBSERVED, Outcome.SUCCEEDED, "passed through")
                return
            }
            val simulate = simulated.takeIf { mode == Mode.SIMULATE }
            if (simulate != null) {
                param.result = simulate(policy.carrier)
                runtime.record(policy, Category.TELEPHONY, api, mode, AuditAction.SIMULATED, Outcome.SUCCEEDED, policy.carrier.label)
            } else {
                param.result = hidden()
                runtime.record(policy, Category.TELEPHONY, api, mode, AuditAction.RESTRICTED, Outcome.SUCCEEDED, "hidden")
            }
        }
    }
}
