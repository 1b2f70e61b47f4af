/*
 * Runs as a Robolectric test but asserts nothing: it prints what a hooked app would see. The run
 * seeds host values and saves a policy for TARGET before startTarget, because the module loaded
 * there reads the published preferences. It then sends each labelled call through the bridge and
 * waits for audit events to arrive. It prints the audit log and hook status, turns the master
 * switch off and repeats the same calls after a second startTarget.
 */
package io.github.altalix.appguard.examples

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.TelephonyManager
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XSharedPreferences
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.audit.AuditFilter
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.ClipboardPolicy
import io.github.altalix.appguard.policy.ContactsPolicy
import io.github.altalix.appguard.policy.IdentifierPolicy
import io.github.altalix.appguard.policy.LocationPolicy
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.NetworkPolicy
import io.github.altalix.appguard.policy.SensorPolicy
import io.github.altalix.appguard.policy.TelephonyPolicy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor
import java.io.File

/**
 * The README's module start. The host (Robolectric) runs AppGuardApp and gives the framework's
 * "real" values (its shadow clipboard, Wi-Fi, sensors, location, settings and SIM); this class
 * plays the Xposed framework's part: it loads the entry named in assets/xposed_init into a target
 * app with a saved policy, runs hooked methods through the stand-in bridge and prints what came
 * back and what reached AppGuard's audit log; then, with the master switch off and the target
 * restarted, the same calls show the real values.
 */
@RunWith(RobolectricTestRunner::class)
class RunModule {

    private val app = RuntimeEnvironment.getApplication() as AppGuardApp

    @Test
    fun run() {
        // The module reads the preferences AppGuard publishes, wherever this host keeps them.
        System.setProperty(XSharedPreferences.PREFS_DIR_PROPERTY, File(app.dataDir, "shared_prefs").path)
        // AuditProvider takes events only from the caller's own packages.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), TARGET)

        // Everything seeded from here to the SIM number is what the host itself returns; the calls
        // print these values whenever no hook changes them.
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "meet at 6, door code 4711"))
        val wifi = app.getSystemService(WifiManager::class.java)!!.connectionInfo
        shadowOf(wifi).setSSID("HomeNet")
        val sensors = app.getSystemService(SensorManager::class.java)!!
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val location = app.getSystemService(LocationManager::class.java)!!
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5200; longitude = 13.4050; accuracy = 5f })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val phone = app.getSystemService(TelephonyManager::class.java)!!
        shadowOf(phone).setSimOperator("26201")
        shadowOf(phone).setSimOperatorName("Telekom.de")
        shadowOf(phone).setLine1Number("+4915112345678")

        // Saved before the first startTarget, so the policy is already published when the module
        // loads.
        app.policies.savePolicy(AppPolicy(
            TARGET,
            enabled = true,
            location = LocationPolicy(Mode.SIMULATE, 48.8566, 2.3522, 25f, 35.0),
            clipboard = ClipboardPolicy(Mode.RESTRICT),
            identifiers = IdentifierPolicy(Mode.SIMULATE, Mode.SIMULATE, "galaxy_s23"),
            sensors = SensorPolicy(Mode.RESTRICT),
            network = NetworkPolicy(Mode.SIMULATE),
            contacts = ContactsPolicy(Mode.RESTRICT),
            telephony = TelephonyPolicy(Mode.SIMULATE, "orange_fr"),
        ))

        val columns = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {}
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Each entry is a lambda, so the list runs twice, and each pass goes through whatever
        // hooks the latest startTarget installed.
        val calls: List<Pair<String, () -> Any?>> = listOf(
            "ClipboardManager.getPrimaryClip" to {
                (call(ClipboardManager::class.java, "getPrimaryClip", clipboard) as ClipData?)?.getItemAt(0)?.text
            },
            "ContentResolver.query(contacts, [_id, display_name])" to {
                (call(ContentResolver::class.java, "query", app.contentResolver, ContactsContract.Contacts.CONTENT_URI, columns, null, null, null) as Cursor?)
                    ?.use { "${it.count} rows, columns ${it.columnNames.toList()}" }
            },
            "WifiInfo.getSSID" to { call(WifiInfo::class.java, "getSSID", wifi) },
            "SensorManager.registerListener(accelerometer)" to {
                // registerListener returns a Boolean, and that result is what gets printed for
                // this line.
                call(SensorManager::class.java, "registerListener", sensors, listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            },
            "LocationManager.getLastKnownLocation(gps)" to {
                (call(LocationManager::class.java, "getLastKnownLocation", location, LocationManager.GPS_PROVIDER) as Location?)
                    ?.run { "$latitude, $longitude, accuracy $accuracy m, altitude $altitude m" }
            },
            "Settings.Secure.getString(android_id)" to {
                // getString is static, so the target is null and the ContentResolver is passed as
                // the first argument.
                call(Settings.Secure::class.java, "getString", null, app.contentResolver, Settings.Secure.ANDROID_ID)
            },
            "Build.MANUFACTURER / MODEL" to { "${Build.MANUFACTURER} ${Build.MODEL}" },
            "TelephonyManager.getSimOperator / getSimOperatorName / getLine1Number" to {
                // Each getter goes through call on its own, and a null result prints as "null".
                listOf("getSimOperator", "getSimOperatorName", "getLine1Number")
                    .joinToString(" / ") { call(TelephonyManager::class.java, it, phone).toString() }
            },
        )

        // Prints the saved policy as stored in the repository state, before the module loads.
        println("\n== $TARGET starts with its policy: ${app.policies.state.value.policies.getValue(TARGET)}")
        startTarget()
        for ((label, run) in calls) println("$label -> ${run()}")

        // The module's audit client flushes to AuditProvider off the calling thread.
        Thread.sleep(4_000)
        // This line comes after the wait above, so batches flushed within that time are included.
        println("\n== Audit events in AppGuard's log")
        // Sorting by timestamp prints events in the order they were recorded, whatever order the
        // query returns.
        app.audit.query(AuditFilter(packageName = TARGET)).sortedBy { it.timestamp }.forEach {
            println("${it.category} ${it.api} ${it.policy} ${it.action} ${it.outcome} \"${it.detail}\" x${it.count}")
        }
        println("\n== Hook status")
        app.audit.hookStatus(TARGET).forEach { println("${it.feature} installed=${it.installed} \"${it.detail}\"") }

        // The second startTarget follows this switch, so the module reloads under the new global
        // state with no hooks left from the first pass.
        app.policies.updateGlobal { it.copy(masterEnabled = false) }
        println("\n== Master switch off; $TARGET restarts")
        startTarget()
        for ((label, run) in calls) println("$label -> ${run()}")
    }

    /** A new process of the target: no hooks yet, the device's own Build, then the framework loads the module. */
    private fun startTarget() {
        // unhookAll drops the hooks from any earlier load. ShadowBuild.reset restores the default
        // Build fields, so each start begins from the same state.
        XposedBridge.unhookAll()
        ShadowBuild.reset()
        // The entry class name comes from the same asset the framework reads. trim removes the
        // trailing newline, and the class must have a no-argument constructor and implement
        // IXposedHookLoadPackage, or this throws.
        val entryName = app.assets.open("xposed_init").reader().readText().trim()
        val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        // The target's dataDir is a folder named after TARGET under the host's filesDir.
        val info = ApplicationInfo().apply { packageName = TARGET; dataDir = File(app.filesDir, TARGET).path }
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam(TARGET, javaClass.classLoader!!, info, true))
    }

    /** The hooked app calling [name] on [target]: through the bridge, so the module's hooks run. */
    private fun call(clazz: Class<*>, name: String, target: Any?, vararg args: Any?): Any? {
        // Picks the first public method with a matching name and argument count where every
        // argument fits its parameter type. A null argument fits any type. A primitive parameter
        // accepts any argument, because boxed values such as SENSOR_DELAY_NORMAL are never
        // instances of a primitive class. If no method fits, first throws.
        val method = clazz.methods.first { m ->
            m.name == name && m.parameterCount == args.size &&
                m.parameterTypes.zip(args).all { (type, arg) -> arg == null || type.isInstance(arg) || type.isPrimitive }
        }
        // XposedBridge.invoke runs the method through the bridge, so any hook installed for it
        // runs with these arguments.
        return XposedBridge.invoke(method, target, *args)
    }

    private companion object {
        /**
         * TARGET is the package of the simulated app; the module is loaded for it and audit events
         * are recorded under it.
         */
        const val TARGET = "org.example.maps"
    }
}
