/*
 * Holds a fixed list of contact data sources and turns source ids into entries or into the
 * combined set of their provider authorities. DEFAULT_RESTRICTED is built from the same list, so a
 * source added to ALL also has its id added there.
 */
package io.github.altalix.appguard.policy

object ContactSources {
    /**
     * List order decides which entry byId returns if two entries share an id.
     */
    val ALL: List<ContactSource> =
        listOf(
            ContactSource(
                id = "contacts",
                label = "Contacts",
                description = "People, phone numbers, email addresses and groups",
                authorities = setOf("com.android.contacts", "contacts"),
            ),
            ContactSource(
                id = "call_log",
                label = "Call log",
                description = "Incoming, outgoing and missed calls",
                authorities = setOf("call_log"),
            ),
            ContactSource(
                id = "calendar",
                label = "Calendar",
                description = "Calendars, events, attendees and reminders",
                authorities = setOf("com.android.calendar"),
            ),
        )

    /** The ids of all known sources. */
    val DEFAULT_RESTRICTED: Set<String> = ALL.map { it.id }.toSet()

    /**
     * Searches the list in order; an unknown id returns null, which authoritiesOf drops, so
     * {"calendar", "x"} gives only com.android.calendar.
     */
    fun byId(id: String): ContactSource? = ALL.firstOrNull { it.id == id }

    /** The union of authorities for the given restricted source ids. */
    fun authoritiesOf(ids: Set<String>): Set<String> = ids.mapNotNull { byId(it) }.flatMap { it.authorities }.toSet()
}
