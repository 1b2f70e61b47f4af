package io.github.altalix.appguard.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import io.github.altalix.appguard.BuildConfig
import io.github.altalix.appguard.policy.ProtectedPackages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enumerates the device's applications for the app picker and resolves an app by package so target
 * screens can show its real name/icon. Everything runs on [Dispatchers.IO]; icons are memoised in
 * an [LruCache] to keep scrolling the list cheap.
 */
class InstalledAppsRepository(context: Context) {
    private val pm: PackageManager = context.applicationContext.packageManager
    /**
     * Holds at most 256 bitmaps, keyed by package name only, so a cached icon is returned whatever
     * sizePx is requested later.
     */
    private val icons = LruCache<String, Bitmap>(256)

    /** Installed apps, sorted by label (case-insensitive) and then by package name.
     *  AppGuard itself is excluded from the list. */
    suspend fun load(): List<InstalledApp> = withContext(Dispatchers.IO) {
        pm.getInstalledApplications(0)
            .asSequence()
            .filter { it.packageName != BuildConfig.APPLICATION_ID }
            .map { ai ->
                val system = (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                InstalledApp(
                    packageName = ai.packageName,
                    label = ai.loadLabel(pm).toString().ifBlank { ai.packageName },
                    isSystem = system,
                    protectedReason = ProtectedPackages.reason(ai.packageName),
                )
            }
            .sortedWith(compareBy({ it.label.lowercase() }, { it.packageName }))
            .toList()
    }

    /**
     * Resolve a single package by name. Returns null when the package isn't installed.
     */
    suspend fun find(packageName: String): InstalledApp? = withContext(Dispatchers.IO) {
        try {
            val ai = pm.getApplicationInfo(packageName, 0)
            InstalledApp(packageName, ai.loadLabel(pm).toString().ifBlank { packageName },
                (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                ProtectedPackages.reason(packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** Best-effort app icon as a [Bitmap], cached. Returns null if the package isn't installed. */
    suspend fun icon(packageName: String, sizePx: Int): Bitmap? {
        // A cache hit returns immediately without switching to the IO dispatcher.
        icons.get(packageName)?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                val drawable = pm.getApplicationIcon(packageName)
                val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)
                // The drawable is scaled into a sizePx by sizePx square.
                drawable.setBounds(0, 0, sizePx, sizePx)
                drawable.draw(c)
                icons.put(packageName, bmp)
                bmp
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }
    }
}
