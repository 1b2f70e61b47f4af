package io.github.altalix.appguard.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.github.altalix.appguard.R
import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.AuditEvent

/**
 * The "restricted access" notification: one channel, and one notification that each batch of
 * restricted or simulated events replaces.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "restricted"
    private const val NOTIFICATION_ID = 1

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Restricted access", NotificationManager.IMPORTANCE_LOW).apply {
            description = "When AppGuard restricts or simulates data an app asked for"
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Summarises the RESTRICTED and SIMULATED [events]; other events, or on API 33+ a missing
     * POST_NOTIFICATIONS permission, post nothing.
     */
    fun notifyRestricted(context: Context, events: List<AuditEvent>) {
        val acted = events.filter { it.action == AuditAction.RESTRICTED || it.action == AuditAction.SIMULATED }
        if (acted.isEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val apps = acted.map { it.packageName }.distinct()
        val who = apps.singleOrNull() ?: "${apps.size} apps"
        val what = acted.map { it.category.label }.distinct().joinToString()
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("AppGuard protected your data")
            .setContentText("${acted.sumOf { it.count }} accesses by $who: $what")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }
}
