package io.github.altalix.appguard.hook

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.altalix.appguard.BuildConfig
import io.github.altalix.appguard.ModuleStatus
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditLevel
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import io.github.altalix.appguard.policy.ProtectedPackages
import java.io.File

/**
 * The module's entry, named in assets/xposed_init. In AppGuard's own process it only reports the
 * hook API version; in every other scoped, unprotected app it installs each feature's hooks and
 * reports each install as a SYSTEM `hook:<FEATURE>` audit event.
 */
class ModuleEntry : IXposedHookLoadPackage {

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        val pkg = lpparam.packageName
        if (pkg == BuildConfig.APPLICATION_ID) {
            // The app's own ModuleStatus lives in the app's class loader, not the module's.
            lpparam.classLoader.loadClass(ModuleStatus::class.java.name).getField("hookApiVersion")
                .setInt(null, XposedBridge.getXposedVersion())
            return
        }
        // Hooks are process-wide: a package loaded into another app's process gets none of its own.
        if (ProtectedPackages.isProtected(pkg) || !lpparam.isFirstApplication) return
        val source = RemotePolicySource.open(pkg) ?: return
        val audit = AuditClient(pkg)
        val rt = HookRuntime(source, audit)
        // CRASH_GUARD goes first: a suspension it finds must hold before DEVICE_INFO reads the policy.
        for (feature in Feature.entries.sortedBy { it != Feature.CRASH_GUARD }) {
            val api = "hook:${feature.name}"
            try {
                val detail = install(feature, rt, lpparam)
                audit.record(AuditLevel.ACTIONS, Category.SYSTEM, api, Mode.ALLOW, AuditAction.HOOK_INSTALLED,
                    Outcome.SUCCEEDED, detail)
            } catch (t: Throwable) {
                HookLog.w("$feature hooks failed in $pkg", t)
                audit.record(AuditLevel.ACTIONS, Category.SYSTEM, api, Mode.ALLOW, AuditAction.HOOK_FAILED,
                    Outcome.FAILED, t.toString())
            }
        }
    }

    private fun install(feature: Feature, rt: HookRuntime, lpparam: XC_LoadPackage.LoadPackageParam): String =
        when (feature) {
            Feature.ANDROID_ID -> AndroidIdHooks.install(rt)
            Feature.DEVICE_INFO -> DeviceInfoHooks.install(rt)
            Feature.LOCATION -> LocationHooks.install(rt)
            Feature.CLIPBOARD -> ClipboardHooks.install(rt)
            Feature.SENSORS -> SensorHooks.install(rt)
            Feature.NETWORK -> NetworkHooks.install(rt)
            Feature.CONTACTS -> ContactsHooks.install(rt)
            Feature.TELEPHONY -> TelephonyHooks.install(rt)
            Feature.CRASH_GUARD -> CrashGuard.install(rt, File(lpparam.appInfo.dataDir, "no_backup"))
        }
}
