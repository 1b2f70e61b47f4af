// Stand-in for androidx.core.content.ContextCompat (androidx.core is an AAR that no registry here
// serves as a jar): the one member the app calls.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    /** PERMISSION_GRANTED or PERMISSION_DENIED for [permission] in this process. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
