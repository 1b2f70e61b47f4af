package io.github.altalix.appguard.hook

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature

/**
 * Base of every hook: calls [before]/[after] with the current policy, or not at all when no policy
 * resolves. A hook body entered again on the same thread (the family's [depth], else [Reentry])
 * leaves the inner call untouched, and anything a body throws is logged, never reaching the app.
 */
abstract class GuardedHook(
    protected val runtime: HookRuntime,
    private val feature: Feature,
    private val depth: ThreadLocal<IntArray>? = null,
) : XC_MethodHook() {

    open fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {}

    open fun after(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {}

    /** Whether [after] runs; by default, whether this class overrides it. */
    open val hasAfter: Boolean =
        javaClass.getMethod("after", XC_MethodHook.MethodHookParam::class.java, EffectivePolicy::class.java)
            .declaringClass != GuardedHook::class.java

    override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) = guarded(param) { before(param, it) }

    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (hasAfter) guarded(param) { after(param, it) }
    }

    private inline fun guarded(param: XC_MethodHook.MethodHookParam, body: (EffectivePolicy) -> Unit) {
        if (!enter()) return
        try {
            body(runtime.policy() ?: return)
        } catch (t: Throwable) {
            HookLog.limited("$feature:${param.method.name}", "$feature hook on ${param.method} failed", t)
        } finally {
            exit()
        }
    }

    /** False when a body of this family already runs on this thread. */
    private fun enter(): Boolean {
        val d = depth ?: return Reentry.enter()
        val count = d.get() ?: IntArray(1).also { d.set(it) }
        if (count[0] > 0) return false
        count[0]++
        return true
    }

    private fun exit() {
        val d = depth ?: return Reentry.exit()
        d.get()?.let { it[0]-- }
    }
}

/** Hooks every method [clazz] declares under [name]; returns how many. */
fun hookAllDeclared(clazz: Class<*>, name: String, hook: XC_MethodHook): Int =
    clazz.declaredMethods.filter { it.name == name }.onEach { XposedBridge.hookMethod(it, hook) }.size
