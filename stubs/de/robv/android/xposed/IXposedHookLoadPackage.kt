// Stand-in for the Xposed API's IXposedHookLoadPackage (the Xposed API is not served by any
// registry): the interface a module's entry class implements, as named in assets/xposed_init.
package de.robv.android.xposed

import de.robv.android.xposed.callbacks.XC_LoadPackage

interface IXposedHookLoadPackage {
    /** Called by the framework when [lpparam]'s package is loaded into a process. */
    fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam)
}
