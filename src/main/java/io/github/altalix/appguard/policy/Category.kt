package io.github.altalix.appguard.policy

import kotlinx.serialization.Serializable

/** The privacy categories a policy governs, plus [SYSTEM] for AppGuard's own diagnostics. */
@Serializable
enum class Category(val label: String) {
    LOCATION("Location"),
    CLIPBOARD("Clipboard"),
    IDENTIFIERS("Device identifiers"),
    SENSORS("Sensors"),
    NETWORK("Wi-Fi network identity"),
    CONTACTS("Contacts, call log & calendar"),
    TELEPHONY("Phone & SIM info"),
    SYSTEM("System"),
}
