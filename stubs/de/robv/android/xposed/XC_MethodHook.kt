// Stand-in for the Xposed API's XC_MethodHook (the Xposed API is not served by any registry): the
// callbacks a hook overrides and the MethodHookParam the bridge hands them.
package de.robv.android.xposed

import java.lang.reflect.Member

open class XC_MethodHook {
    /** Runs before the hooked method; setting [MethodHookParam.result] there skips the original. */
    protected open fun beforeHookedMethod(param: MethodHookParam) {}

    /** Runs after the hooked method (or after the before-hook that set a result). */
    protected open fun afterHookedMethod(param: MethodHookParam) {}

    internal fun callBefore(param: MethodHookParam) = beforeHookedMethod(param)

    internal fun callAfter(param: MethodHookParam) = afterHookedMethod(param)

    /** One call of a hooked method, as its callbacks see it. */
    class MethodHookParam internal constructor(
        @JvmField val method: Member,
        @JvmField val thisObject: Any?,
        @JvmField val args: Array<Any?>,
    ) {
        /** Set once a result or throwable was given, so the original is not run. */
        internal var returnEarly = false
        private var value: Any? = null
        private var error: Throwable? = null
        private val extras = HashMap<String, Any?>()

        /** The value the call returns; setting it clears [throwable]. */
        var result: Any?
            get() = value
            set(v) { value = v; error = null; returnEarly = true }

        /** What the call throws; setting it clears [result]. */
        var throwable: Throwable?
            get() = error
            set(t) { error = t; value = null; returnEarly = true }

        fun hasThrowable(): Boolean = error != null

        /** Per-call values a before-hook leaves for its after-hook. */
        fun setObjectExtra(key: String, o: Any?) { extras[key] = o }

        fun getObjectExtra(key: String): Any? = extras[key]
    }
}
