/*
 * Tests the audit content provider as an outside caller would, through the app's ContentResolver.
 * Each test encodes AuditEvent batches with AuditCodec, calls the provider's "append" method and
 * reads back the "accepted" count. It then checks the results through app.audit queries, hook
 * status or the notification shadow. The @Before step must run first: the filtering the tests
 * expect depends on which packages this uid owns and which of them have an enabled policy.
 */
package io.github.altalix.appguard.audit

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.AppPolicy
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditCodec
import io.github.altalix.appguard.policy.AuditEvent
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuditProviderTest {

    /**
     * getApplication returns the application class Robolectric built from the manifest, so this
     * cast holds only while that class is AppGuardApp.
     */
    private val app = RuntimeEnvironment.getApplication() as AppGuardApp

    /**
     * Under Robolectric the calling uid is this process's uid, so binding MAPS and CHAT to it
     * makes them the caller's own packages; events for any other package count as foreign.
     */
    @Before
    fun callerOwnsTwoPackages() {
        // Binder.getCallingUid() is this process's uid under Robolectric.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), MAPS, CHAT)
        app.policies.savePolicy(AppPolicy(MAPS, enabled = true))
        // CHAT is owned by the caller but switched off, so the first test expects its events to be
        // refused.
        app.policies.savePolicy(AppPolicy(CHAT, enabled = false))
    }

    /**
     * pid is 1 here, yet the first test expects every logged event to carry this process's pid, so
     * the stored pid is not taken from the event.
     */
    private fun event(pkg: String, action: AuditAction = AuditAction.RESTRICTED, api: String = "ClipboardManager.getPrimaryClip", category: Category = Category.CLIPBOARD) =
        AuditEvent(System.currentTimeMillis(), pkg, 1, category, api, Mode.RESTRICT, action, Outcome.SUCCEEDED)

    /**
     * The !! fails the test at once if the provider returns no Bundle.
     */
    private fun append(events: List<AuditEvent>): Int =
        app.contentResolver.call(URI, "append", null, Bundle().apply { putString("events", AuditCodec.encodeBatch(events)) })!!.getInt("accepted")

    @Test
    fun appendKeepsTheCallersOwnEnabledPackagesEventsAndHookReports() {
        val hook = event(MAPS, AuditAction.HOOK_INSTALLED, "hook:CLIPBOARD", Category.SYSTEM).copy(detail = "2 methods")
        val failed = event(MAPS, AuditAction.HOOK_FAILED, "hook:SENSORS", Category.SYSTEM)
        // Five events go in and 3 are accepted: the MAPS event and both hook reports. CHAT is
        // refused because its policy is off, and the stranger because this uid does not own it.
        val accepted = append(listOf(event(MAPS), event(CHAT), event("com.example.stranger"), hook, failed))
        assertEquals(3, accepted)

        val logged = app.audit.query(AuditFilter())
        assertEquals(3, logged.size)
        assertTrue(logged.all { it.packageName == MAPS && it.pid == Process.myPid() })
        // Only one of the three stored events is CLIPBOARD, so both hook reports are logged too,
        // under SYSTEM.
        assertEquals(1, app.audit.query(AuditFilter(categories = setOf(Category.CLIPBOARD))).size)

        // The expected keys are the text after "hook:" in each report's api, and installed follows
        // HOOK_INSTALLED versus HOOK_FAILED.
        val status = app.audit.hookStatus(MAPS).associateBy { it.feature }
        assertEquals(setOf("CLIPBOARD", "SENSORS"), status.keys)
        assertTrue(status.getValue("CLIPBOARD").installed)
        assertEquals("2 methods", status.getValue("CLIPBOARD").detail)
        assertEquals(false, status.getValue("SENSORS").installed)
    }

    @Test
    fun eachUidMayRecordAtMostSixHundredEventsAMinute() {
        // Each event gets its own detail, so the batch holds 100 distinct events.
        val batch = List(100) { event(MAPS).copy(detail = "#$it") }
        repeat(6) { assertEquals(100, append(batch)) }
        // Six batches of 100 reach the 600 limit within the same minute, so a 601st event is
        // refused and the stored count stays at 600.
        assertEquals(0, append(batch.take(1)))
        assertEquals(600L, app.audit.count())
    }

    @Test
    fun restrictedEventsNotifyOnlyWhenSwitchedOnAndPermitted() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The "restricted" channel already exists before any event is appended.
        assertEquals(listOf("restricted"), notifications.notificationChannels.map { it.id })
        append(listOf(event(MAPS)))
        assertEquals(0, notifications.allNotifications.size)

        app.policies.updateGlobal { it.copy(notifyRestricted = true) }
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        append(listOf(event(MAPS)))
        assertEquals(0, notifications.allNotifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An OBSERVED event does not notify, even with the switch on and the permission granted.
        append(listOf(event(MAPS, AuditAction.OBSERVED)))
        assertEquals(0, notifications.allNotifications.size)
        append(listOf(event(MAPS), event(MAPS, AuditAction.SIMULATED, category = Category.NETWORK)))
        val posted = shadowOf(notifications.allNotifications.single())
        // The RESTRICTED and SIMULATED events in one batch yield a single summary notification;
        // the NETWORK category is shown as "Wi-Fi network identity".
        assertEquals("2 accesses by $MAPS: Clipboard, Wi-Fi network identity", posted.contentText)
    }

    private companion object {
        const val MAPS = "com.example.maps"
        const val CHAT = "com.example.chat"
        val URI: Uri = Uri.parse("content://io.github.altalix.appguard.audit")
    }
}
