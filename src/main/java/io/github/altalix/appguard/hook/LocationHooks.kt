package io.github.altalix.appguard.hook

import android.app.AndroidAppHelper
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import de.robv.android.xposed.XC_MethodHook
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.Redact
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Location — LocationManager's reads and registrations.
 *
 * SIMULATE answers with a fix at the policy's validated coordinates; RESTRICT (and SIMULATE with
 * invalid coordinates) delivers no fix. Neither registers with the system. ALLOW is only audited.
 */
object LocationHooks {

    private val depth = ThreadLocal<IntArray>()

    fun install(rt: HookRuntime): String {
        val bound = linkedMapOf<String, Int>()
        bound["getLastKnownLocation"] = hookAllDeclared(LocationManager::class.java, "getLastKnownLocation", LastKnown(rt))
        bound["getCurrentLocation"] = hookAllDeclared(LocationManager::class.java, "getCurrentLocation", Current(rt))
        // Both registrations deliver one fix to their listener or PendingIntent under SIMULATE.
        for (name in listOf("requestLocationUpdates", "requestSingleUpdate")) {
            bound[name] = hookAllDeclared(LocationManager::class.java, name, Request(rt, "LocationManager.$name"))
        }
        // removeUpdates always reaches the system: a registration made while the policy allowed it
        // must still end. It is audited only.
        bound["removeUpdates"] = hookAllDeclared(LocationManager::class.java, "removeUpdates", Remove(rt))

        check(bound.getValue("getLastKnownLocation") > 0) { "LocationManager.getLastKnownLocation not found" }
        return "overloads hooked: " + bound.entries.joinToString { "${it.key}=${it.value}" }
    }

    /**
     * The fix to report for [param]'s call, or null when none is delivered; audits the decision.
     * Returns [PASS] under ALLOW.
     */
    private fun decide(rt: HookRuntime, api: String, param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy): Any? {
        if (policy.location == Mode.ALLOW) {
            rt.record(policy, Category.LOCATION, api, Mode.ALLOW, AuditAction.OBSERVED, Outcome.SUCCEEDED, "passed through")
            return PASS
        }
        val spec = policy.simulatedLocation
        if (policy.location != Mode.SIMULATE || spec == null) {
            val detail = if (policy.location == Mode.SIMULATE) "invalid coordinates; no fix" else "no fix"
            rt.record(policy, Category.LOCATION, api, policy.location, AuditAction.RESTRICTED, Outcome.SUCCEEDED, detail)
            return null
        }
        val provider = param.args.firstOrNull { it is String } as? String ?: LocationManager.GPS_PROVIDER
        val fix = Location(provider).apply {
            latitude = spec.latitude
            longitude = spec.longitude
            accuracy = spec.accuracyMeters
            spec.altitudeMeters?.let { altitude = it }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        rt.record(policy, Category.LOCATION, api, Mode.SIMULATE, AuditAction.SIMULATED, Outcome.SUCCEEDED,
            Redact.coordinates(spec.latitude, spec.longitude, policy.redact))
        return fix
    }

    /** Sentinel from [decide]: leave the call alone. */
    private val PASS = Any()

    private class LastKnown(rt: HookRuntime) : GuardedHook(rt, Feature.LOCATION, depth) {
        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            val fix = decide(runtime, "LocationManager.getLastKnownLocation", param, policy)
            if (fix !== PASS) param.result = fix
        }
    }

    /** `getCurrentLocation`: the fix, or null for none, goes to the consumer on its executor. */
    private class Current(rt: HookRuntime) : GuardedHook(rt, Feature.LOCATION, depth) {
        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            val executor = param.args.firstOrNull { it is Executor } as? Executor ?: return
            @Suppress("UNCHECKED_CAST")
            val consumer = param.args.firstOrNull { it is Consumer<*> } as? Consumer<Location?> ?: return
            val fix = decide(runtime, "LocationManager.getCurrentLocation", param, policy)
            if (fix === PASS) return
            param.result = null
            executor.execute { consumer.accept(fix as Location?) }
        }
    }

    /**
     * `requestLocationUpdates` / `requestSingleUpdate`: the registration is skipped; under SIMULATE
     * one fix goes to the listener (on its executor or looper, else the caller's) or PendingIntent.
     */
    private class Request(rt: HookRuntime, private val api: String) : GuardedHook(rt, Feature.LOCATION, depth) {
        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            val fix = decide(runtime, api, param, policy)
            if (fix === PASS) return
            param.result = null
            if (fix !is Location) return
            val listener = param.args.firstOrNull { it is LocationListener } as? LocationListener
            val intent = param.args.firstOrNull { it is PendingIntent } as? PendingIntent
            if (listener != null) {
                val looper = param.args.firstOrNull { it is Looper } as? Looper ?: Looper.myLooper() ?: Looper.getMainLooper()
                val executor = param.args.firstOrNull { it is Executor } as? Executor ?: Executor { Handler(looper).post(it) }
                executor.execute { listener.onLocationChanged(fix) }
            } else if (intent != null) {
                intent.send(AndroidAppHelper.currentApplication(), 0, Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix))
            }
        }
    }

    private class Remove(rt: HookRuntime) : GuardedHook(rt, Feature.LOCATION, depth) {
        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            runtime.record(policy, Category.LOCATION, "LocationManager.removeUpdates", policy.location,
                AuditAction.OBSERVED, Outcome.SUCCEEDED, "passed through")
        }
    }
}
