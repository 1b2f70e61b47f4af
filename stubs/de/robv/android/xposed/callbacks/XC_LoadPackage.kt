// Stand-in for the Xposed API's XC_LoadPackage (the Xposed API is not served by any registry):
// only LoadPackageParam, with the members the module's entry reads. The host that plays the
// framework fills it in.
package de.robv.android.xposed.callbacks

import android.content.pm.ApplicationInfo

abstract class XC_LoadPackage {
    /** The package being loaded and the process it is loaded into. */
    class LoadPackageParam(
        @JvmField val packageName: String,
        @JvmField val classLoader: ClassLoader,
        @JvmField val appInfo: ApplicationInfo,
        /** False when the package is loaded into another package's process. */
        @JvmField val isFirstApplication: Boolean,
    )
}
