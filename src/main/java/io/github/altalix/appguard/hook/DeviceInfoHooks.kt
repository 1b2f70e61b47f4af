package io.github.altalix.appguard.hook

import android.os.Build
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome

/**
 * Device model — under SIMULATE, the `android.os.Build` fields are set from the policy's device
 * profile once, at process start; a later policy change applies at the next start.
 */
object DeviceInfoHooks {

    fun install(rt: HookRuntime): String {
        val policy = rt.policy()
        if (policy?.deviceInfo != Mode.SIMULATE) return "Build fields left as they are"
        val profile = policy.deviceProfile
        mapOf(
            "MANUFACTURER" to profile.manufacturer,
            "BRAND" to profile.brand,
            "MODEL" to profile.model,
            "DEVICE" to profile.device,
            "PRODUCT" to profile.product,
        ).forEach { (field, value) ->
            Build::class.java.getField(field).apply { isAccessible = true }.set(null, value)
        }
        rt.record(policy, Category.IDENTIFIERS, "Build", Mode.SIMULATE, AuditAction.SIMULATED,
            Outcome.SUCCEEDED, profile.label)
        return "Build fields set from ${profile.label}"
    }
}
