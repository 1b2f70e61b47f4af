package io.github.altalix.appguard.policy

/** The android.os.Build fields a simulated device reports. */
data class DeviceProfile(
    val id: String,
    val label: String,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val product: String,
)

/** Device profiles offered for DEVICE_INFO simulation (pure, no framework dependencies). */
object DeviceProfiles {
    val ALL: List<DeviceProfile> = listOf(
        DeviceProfile("pixel7", "Google Pixel 7", "Google", "google", "Pixel 7", "panther", "panther"),
        DeviceProfile("galaxy_s23", "Samsung Galaxy S23", "samsung", "samsung", "SM-S911B", "dm1q", "dm1qxxx"),
        DeviceProfile("redmi_note12", "Xiaomi Redmi Note 12", "Xiaomi", "Redmi", "23021RAAEG", "tapas", "tapas_global"),
    )

    const val DEFAULT = "pixel7"

    /** Unknown ids give null. */
    fun byId(id: String): DeviceProfile? = ALL.find { it.id == id }
}
