package io.github.altalix.appguard.config

/**
 * How the last publish of the configuration went: whether scoped apps can read it
 * ([remoteAvailable]), the problem met if any, and when it was last written (0 = never).
 */
data class PublishStatus(
    val remoteAvailable: Boolean = false,
    val error: String? = null,
    val lastPublishedAt: Long = 0L,
)
