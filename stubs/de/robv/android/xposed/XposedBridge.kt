// Stand-in for the Xposed API's XposedBridge (the Xposed API is not served by any registry). It
// cannot patch methods in place: it keeps the hooks it was given, and a host that plays the
// framework runs a hooked method through them with [invoke].
package de.robv.android.xposed

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object XposedBridge {
    /** The Xposed API version this stand-in reports. */
    private const val API_VERSION = 93

    private val hooks = ConcurrentHashMap<Member, CopyOnWriteArrayList<XC_MethodHook>>()

    @JvmStatic
    fun getXposedVersion(): Int = API_VERSION

    @JvmStatic
    fun hookMethod(hookMethod: Member, callback: XC_MethodHook) {
        hooks.getOrPut(hookMethod) { CopyOnWriteArrayList() }.add(callback)
    }

    @JvmStatic
    fun log(text: String) {
        Log.i("Xposed", text)
    }

    @JvmStatic
    fun log(t: Throwable) {
        Log.e("Xposed", Log.getStackTraceString(t))
    }

    /**
     * Calls [method] on [thisObject] (null for a static method) as a hooked app would: the
     * before-hooks in order until one sets a result, the original unless a result was set, then the
     * after-hooks of those that ran, in reverse. Returns the result or throws the throwable.
     */
    @JvmStatic
    fun invoke(method: Method, thisObject: Any?, vararg args: Any?): Any? {
        val param = XC_MethodHook.MethodHookParam(method, thisObject, arrayOf(*args))
        val callbacks = hooks[method].orEmpty()
        var ran = 0
        while (ran < callbacks.size && !param.returnEarly) callbacks[ran++].callBefore(param)
        if (!param.returnEarly) {
            try {
                method.isAccessible = true
                param.result = method.invoke(thisObject, *param.args)
            } catch (e: InvocationTargetException) {
                param.throwable = e.targetException
            }
        }
        for (i in ran - 1 downTo 0) callbacks[i].callAfter(param)
        param.throwable?.let { throw it }
        return param.result
    }

    /** Drops every hook, as a new process would start; for a host that loads packages repeatedly. */
    @JvmStatic
    fun unhookAll() = hooks.clear()
}
