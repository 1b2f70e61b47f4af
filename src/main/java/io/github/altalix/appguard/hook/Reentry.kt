package io.github.altalix.appguard.hook

/**
 * Per-thread anti-recursion guard.
 *
 * [enter] returns `false` on a re-entrant call so hook bodies can bail out.
 */
internal object Reentry {

    private val active = ThreadLocal<BooleanArray?>()

    /** Claim the guard. Returns `true` if this is the outermost entry, `false` if re-entrant. */
    fun enter(): Boolean {
        // One flag array per thread, created on first use and reused afterwards.
        val flag = active.get() ?: BooleanArray(1).also { active.set(it) }
        if (flag[0]) return false
        flag[0] = true
        return true
    }

    /** Release the guard. */
    fun exit() {
        // Does nothing on a thread that never entered.
        active.get()?.let { it[0] = false }
    }
}
