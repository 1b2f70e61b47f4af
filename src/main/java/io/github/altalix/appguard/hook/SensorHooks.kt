/*
 * Hides restricted sensor types from an app when its sensor mode is RESTRICT, by hooking
 * SensorManager lookups and registrations. install binds four hook bodies, and all of them pass
 * the same depth ThreadLocal to GuardedHook. The lookup hooks run after the real call and filter
 * or null its result. The registration hooks run before it and can answer false in its place. Each
 * changed result is recorded through the runtime under Category.SENSORS.
 */
package io.github.altalix.appguard.hook

import android.hardware.Sensor
import android.hardware.SensorManager
import de.robv.android.xposed.XC_MethodHook
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditLevel
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.SensorGroups
import java.util.Collections

/**
 * Sensor hooks.
 *
 * Under RESTRICT, sensors of the policy's restricted types are hidden from
 * lookups and refused at registration; all other sensors behave normally.
 */
internal object SensorHooks {

    /** Re-entrancy depth shared by all sensor hooks. */
    private val depth = ThreadLocal<IntArray>()

    /**
     * Returns the overload count per API in insertion order, since linkedMapOf keeps it. Only a
     * registerListener count of zero fails install, through the IllegalStateException that check
     * throws.
     */
    fun install(rt: HookRuntime): String {
        val bound = linkedMapOf<String, Int>()
        bound["getSensorList"] = hookAllDeclared(SensorManager::class.java, "getSensorList", SensorList(rt))
        bound["getDefaultSensor"] = hookAllDeclared(SensorManager::class.java, "getDefaultSensor", DefaultSensor(rt))
        // Both registration APIs share the same refusal.
        bound["registerListener"] =
            hookAllDeclared(SensorManager::class.java, "registerListener", Register(rt, "SensorManager.registerListener"))
        bound["requestTriggerSensor"] =
            hookAllDeclared(SensorManager::class.java, "requestTriggerSensor", Register(rt, "SensorManager.requestTriggerSensor"))

        check(bound.getValue("registerListener") > 0) { "SensorManager.registerListener not found" }
        return "overloads hooked: " + bound.entries.joinToString { "${it.key}=${it.value}" }
    }

    /**
     * `getSensorList`: under RESTRICT, drop sensors of restricted types.
     */
    private class SensorList(rt: HookRuntime) : GuardedHook(rt, Feature.SENSORS, depth) {

        /**
         * Acts only under RESTRICT and only when the call threw nothing; a result that is not a
         * List stays as is. For example, if five sensors come back and two have restricted types,
         * three are kept and "hid 2 sensors" is recorded.
         */
        override fun after(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            if (policy.sensors != Mode.RESTRICT || param.hasThrowable()) return
            val all = param.result as? List<*> ?: return
            val kept = all.filterNot { (it as? Sensor)?.type in policy.restrictedSensorTypes }
            // When nothing was removed, the original list is returned and no record is made.
            if (kept.size == all.size) return
            // Callers get a read-only view of the filtered copy, so writing to it throws
            // UnsupportedOperationException.
            param.result = Collections.unmodifiableList(kept)
            runtime.record(
                policy,
                Category.SENSORS,
                "SensorManager.getSensorList",
                Mode.RESTRICT,
                AuditAction.RESTRICTED,
                Outcome.SUCCEEDED,
                "hid ${all.size - kept.size} sensors",
            )
        }
    }

    /** `getDefaultSensor`: under RESTRICT, null a restricted sensor type. */
    private class DefaultSensor(rt: HookRuntime) : GuardedHook(rt, Feature.SENSORS, depth) {

        override fun after(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            if (policy.sensors != Mode.RESTRICT || param.hasThrowable()) return
            // The type must be the first argument and an Int, otherwise the real result stands. A
            // restricted type yields null, the same answer given for a sensor the device lacks.
            val type = param.args.getOrNull(0) as? Int ?: return
            if (type !in policy.restrictedSensorTypes) return
            param.result = null
            runtime.record(
                policy,
                Category.SENSORS,
                "SensorManager.getDefaultSensor",
                Mode.RESTRICT,
                AuditAction.RESTRICTED,
                Outcome.SUCCEEDED,
                SensorGroups.label(type),
            )
        }
    }

    /**
     * `registerListener` / `requestTriggerSensor`: under RESTRICT, refuse with
     * false when the sensor's type is restricted; otherwise only audit the
     * registration.
     */
    private class Register(rt: HookRuntime, private val api: String) :
        GuardedHook(rt, Feature.SENSORS, depth) {

        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            // Takes the first Sensor among the arguments, wherever the overload places it.
            val sensor = param.args.firstOrNull { it is Sensor } as? Sensor
            // Observation records go straight to runtime.audit at VERBOSE unless auditing is OFF,
            // whatever other level the policy sets.
            val level = if (policy.auditLevel == AuditLevel.OFF) {
                AuditLevel.OFF
            } else {
                AuditLevel.VERBOSE
            }
            // Legacy SensorListener overloads pass no Sensor; they are only
            // audited as UNDETERMINED.
            if (sensor == null) {
                runtime.audit.record(
                    level, Category.SENSORS, api, policy.sensors,
                    AuditAction.OBSERVED, Outcome.UNDETERMINED,
                    "legacy SensorListener API; not filtered",
                )
                // Legacy calls are never refused, even under RESTRICT.
                return
            }
            // Only RESTRICT refuses; every other mode, SIMULATE included, falls through to an
            // observation record.
            if (policy.sensors == Mode.RESTRICT &&
                sensor.type in policy.restrictedSensorTypes
            ) {
                // Setting the result in a before hook skips the real registration, so the caller
                // sees false.
                param.result = false
                runtime.record(
                    policy, Category.SENSORS, api, Mode.RESTRICT,
                    AuditAction.RESTRICTED, Outcome.SUCCEEDED,
                    "refused ${SensorGroups.label(sensor.type)}",
                )
            } else {
                runtime.audit.record(
                    level, Category.SENSORS, api, policy.sensors,
                    AuditAction.OBSERVED, Outcome.SUCCEEDED,
                    "registered ${SensorGroups.label(sensor.type)}",
                )
            }
        }
    }
}
