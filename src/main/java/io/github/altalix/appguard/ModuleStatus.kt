package io.github.altalix.appguard

/**
 * Whether the hook is currently active for this process.
 */
object ModuleStatus {
    /** The hook API version (> 0) when the hook is active in this process, else 0. @Volatile for cross-thread visibility. */
    @JvmField @Volatile var hookApiVersion: Int = 0

    /** True when the hook reported a positive API version. */
    val isActive: Boolean get() = hookApiVersion > 0
}
