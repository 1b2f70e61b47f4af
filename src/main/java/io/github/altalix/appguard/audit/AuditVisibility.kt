/*
 * Grants each listed package read permission on one fixed content URI, one grant per package. A
 * failed grant is logged and skipped, so the remaining packages are still processed.
 */
package io.github.altalix.appguard.audit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Grants other packages read access to the audit content URI.
 */
object AuditVisibility {

    private val uri: Uri = Uri.parse("content://io.github.exampledev.appguard.audit")

    fun grant(context: Context, packages: Collection<String>) {
        for (pkg in packages) {
            try {
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: RuntimeException) {
                Log.w("AppGuard", "audit visibility grant to $pkg failed: $e")
            }
        }
    }
}
