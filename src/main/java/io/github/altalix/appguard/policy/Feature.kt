/*
 * Catalogs each feature the policy engine can govern as static metadata: a category, a display
 * title, an implementation status, the intercepted API calls and the known gaps, plus the
 * environment it was verified on. The entries are pure data, and nothing here performs
 * interception itself. Callers find entries by category through forCategory, which keeps
 * declaration order, or by exact constant name through byId. Every entry shown passes the shared
 * VERIFIED_ON constant, so the empty verifiedOn default applies only to an entry that leaves the
 * argument out.
 */
package io.github.altalix.appguard.policy

/**
 * Registry of the features the policy engine can govern, with what each
 * one intercepts and its known limitations.
 */
enum class Feature(
    val category: Category,
    val title: String,
    /** Current implementation status. */
    val implementation: Implementation,
    /** What exactly gets intercepted. */
    val interceptionPoints: List<String>,
    /** Known gaps or bypass paths, stated plainly. */
    val limitations: List<String>,
    /**
     * Human-readable environment the feature was last verified against,
     * for example "Android 14 (API 34) x86_64 emulator". Empty by default.
     */
    val verifiedOn: String = "",
) {
    /**
     * Only the public Settings.Secure helper with the "android_id" key is listed, so the
     * limitations name the other read paths that still return the unaltered value.
     */
    ANDROID_ID(
        category = Category.IDENTIFIERS,
        title = "Android ID",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "Settings.Secure.getString(ContentResolver, \"android_id\")",
        ),
        limitations = listOf(
            "Reads that bypass the public helper (ContentResolver.query/call " +
                "on the settings provider, Settings.Secure.getStringForUser, native code) see the real value.",
            "Android 8+ already scopes ANDROID_ID per signing key and user; this replaces that already-scoped value.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * These Build values are static fields assigned once at process start, which is why the
     * limitations tell users to restart the app; Build fields outside the five listed keep their
     * real values.
     */
    DEVICE_INFO(
        category = Category.IDENTIFIERS,
        title = "Device model & manufacturer",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "android.os.Build.MANUFACTURER, BRAND, MODEL, DEVICE, PRODUCT static fields (set at process start)",
        ),
        limitations = listOf(
            "Build.FINGERPRINT, HARDWARE, BOARD and SystemProperties (getprop, native __system_property_get) still report the real device.",
            "Changes apply when the app process starts; restart the app after editing.",
            "WebView user agents and server-side fingerprinting are not affected.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * Lists five LocationManager entry points, and the last carries its own note that the probe
     * app did not exercise it, even though the entry as a whole is marked VERIFIED.
     */
    LOCATION(
        category = Category.LOCATION,
        title = "Location (LocationManager)",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "LocationManager.getLastKnownLocation",
            "LocationManager.getCurrentLocation (API 30+)",
            "LocationManager.requestLocationUpdates with a LocationListener or PendingIntent",
            "LocationManager.removeUpdates",
            "LocationManager.requestSingleUpdate (hooked; not exercised by the probe app)",
        ),
        limitations = listOf(
            "Google Play services FusedLocationProviderClient is not intercepted; most apps use it.",
            "GNSS status/measurements, NMEA, Wi-Fi/cell scans and IP geolocation can still reveal position.",
            "Native code and other processes are not affected. Emergency location (system services) is never touched.",
            "Simulation does not mark fixes as mock; Restrict delivers no fixes instead of an error.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * Covers only the read and presence-check side of the clipboard; the limitations state that
     * writes, paste performed by the system or keyboard, and audit logging of contents fall
     * outside it.
     */
    CLIPBOARD(
        category = Category.CLIPBOARD,
        title = "Clipboard reads",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "ClipboardManager.getPrimaryClip / getPrimaryClipDescription / getText (read side only)",
            "ClipboardManager.hasPrimaryClip / hasText",
        ),
        limitations = listOf(
            "Writes (setPrimaryClip/setText) are never affected.",
            "Restrict answers in the app process, so the system never sends the clip and shows no paste notice.",
            "Paste through the keyboard or a text field's context menu is performed by the system and the IME, not the app's ClipboardManager calls, and still works.",
            "Clipboard contents are never written to the audit log.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * Restriction acts at two stages: discovery calls drop restricted types and registration calls
     * return false. Because of the second stage, a Sensor object obtained earlier is still
     * refused.
     */
    SENSORS(
        category = Category.SENSORS,
        title = "Sensors",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "SensorManager.getSensorList / getDefaultSensor (restricted types removed)",
            "SensorManager.registerListener / requestTriggerSensor (restricted types refused, returns false)",
        ),
        limitations = listOf(
            "Allow is audit only: registrations are logged, sensor data is never changed.",
            "The legacy SensorListener API (bitmask overloads, deprecated since API 3) is logged but not filtered.",
            "Native ASensorManager (NDK), WebView/JavaScript device-motion events and other processes are not affected.",
            "Sensor objects obtained before a policy change are still refused at registration.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * Restrict and Simulate report different values here, and the limitations record each mode's
     * output; WifiInfo hooks reach both WifiManager and NetworkCapabilities because both hand back
     * WifiInfo objects.
     */
    NETWORK(
        category = Category.NETWORK,
        title = "Wi-Fi network identity",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "WifiInfo.getSSID / getBSSID / getMacAddress / getIpAddress (covers WifiManager.getConnectionInfo and NetworkCapabilities.getTransportInfo)",
            "WifiManager.getScanResults (nearby networks)",
            "NetworkInterface.getHardwareAddress (hooked; the verification emulator exposes no interfaces to apps)",
        ),
        limitations = listOf(
            "Restrict reports what Android shows apps without location permission: \"<unknown ssid>\", BSSID 02:00:00:00:00:00, no scan results.",
            "Simulate reports a stable synthetic router name and BSSID from the identity seed; nearby-network scans are empty, the IP address is unchanged.",
            "Connectivity itself is never changed. The public IP address, DNS and server-side checks are not affected.",
            "Native code (ioctl/netlink) and WifiManager callbacks that deliver ScanResult objects directly are not filtered.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * One ContentResolver.query hook covers three providers across all overloads; a restricted
     * query yields an empty cursor that still carries the requested columns, so it reads as having
     * no rows rather than failing.
     */
    CONTACTS(
        category = Category.CONTACTS,
        title = "Contacts, call log & calendar",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "ContentResolver.query for the contacts, call log and calendar providers (all overloads)",
        ),
        limitations = listOf(
            "Restricted queries return an empty cursor with the requested columns, as if there were no entries; the permission is not revoked.",
            "Writes (insert/update/delete), ContentProviderClient queries and the system contact picker are not affected.",
            "Data the app copied earlier, or receives from a server, is not affected.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * Subscription lists are empty in both modes because each record holds the real carrier and
     * number; the other TelephonyManager values differ by mode: blank under Restrict, the chosen
     * carrier under Simulate.
     */
    TELEPHONY(
        category = Category.TELEPHONY,
        title = "Phone & SIM info",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "TelephonyManager: SIM/network operator, operator name and country, phone number, GID1, carrier id",
            "SubscriptionManager.getActiveSubscriptionInfoList / getActiveSubscriptionInfo / ForSimSlotIndex",
        ),
        limitations = listOf(
            "Restrict looks like no SIM: empty operator and country, no phone number, no subscriptions. SIM state, calls and data still work.",
            "Simulate reports the chosen carrier's MCC/MNC, name and country; the phone number stays hidden.",
            "Subscription lists (SubscriptionManager) are empty in both modes, since each record carries the real carrier and number.",
            "IMEI, IMSI and SIM serial are already blocked for normal apps since Android 10 and are not hooked.",
            "Country can still be inferred from the locale, time zone, IP address or location.",
        ),
        verifiedOn = VERIFIED_ON,
    ),

    /**
     * Not a spoofing feature: App Guard's own crash-loop protection. After
     * three consecutive crashes within a minute of process start, the
     * app's policy is suspended until it is saved again.
     */
    CRASH_GUARD(
        category = Category.SYSTEM,
        title = "Crash-loop protection",
        implementation = Implementation.VERIFIED,
        interceptionPoints = listOf(
            "Default uncaught-exception handler of the app process (chained, never replaced)",
        ),
        limitations = listOf(
            "After 3 consecutive crashes within 60 s of start-up, the app's policy is suspended until it is saved again.",
            "Native crashes and ANRs are not counted.",
            "Stores a small counter file in the app's own no_backup directory.",
        ),
        verifiedOn = VERIFIED_ON,
    ),
    /**
     * This semicolon ends the constant list, and Kotlin needs it before an enum can declare
     * further members such as the companion object.
     */
    ;

    /**
     * Both lookups scan entries linearly on each call. forCategory keeps declaration order and
     * returns an empty list when nothing matches; for example, Category.IDENTIFIERS yields
     * [ANDROID_ID, DEVICE_INFO].
     */
    companion object {
        /** All features in [category]. */
        fun forCategory(category: Category): List<Feature> =
            entries.filter { it.category == category }

        /**
         * Matches the constant name exactly and case-sensitively, not the title: "LOCATION"
         * returns LOCATION, while "location" or "Location (LocationManager)" returns null.
         */
        fun byId(id: String): Feature? = entries.firstOrNull { it.name == id }
    }
}
