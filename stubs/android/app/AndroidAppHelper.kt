// Stand-in for the Xposed API's android.app.AndroidAppHelper (the Xposed API is not served by any
// registry): the one member the module calls.
package android.app

object AndroidAppHelper {
    /** The Application of this process, or null before it is created. */
    @JvmStatic
    fun currentApplication(): Application? = ActivityThread.currentApplication()
}
