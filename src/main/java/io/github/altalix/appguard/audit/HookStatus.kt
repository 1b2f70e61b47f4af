package io.github.altalix.appguard.audit

/**
 * One verification of one hook in one tracee process. [pid] distinguishes multiple
 * instances of the same package.
 */
data class HookStatus(
    val packageName: String,
    val feature: String,
    /** True if the hook is (live) active in that process. */
    val installed: Boolean,
    /** Brief, human-readable reason. */
    val detail: String,
    val timestamp: Long,
    val pid: Int,
)
