package io.github.altalix.appguard.policy

/** What a simulated SIM reports: operator code (MCC+MNC), name and ISO country. */
data class Carrier(
    val id: String,
    val label: String,
    val mccMnc: String,
    val name: String,
    val countryIso: String,
)

/** Carriers offered for TELEPHONY simulation (pure, no framework dependencies). */
object Carriers {
    val ALL: List<Carrier> = listOf(
        Carrier("tmobile_us", "T-Mobile (US)", "310260", "T-Mobile", "us"),
        Carrier("vodafone_de", "Vodafone (DE)", "26202", "Vodafone.de", "de"),
        Carrier("orange_fr", "Orange (FR)", "20801", "Orange F", "fr"),
        Carrier("ee_gb", "EE (GB)", "23430", "EE", "gb"),
    )

    const val DEFAULT = "tmobile_us"

    /** Unknown ids give null. */
    fun byId(id: String): Carrier? = ALL.find { it.id == id }
}
