package io.github.altalix.appguard.policy

/** Result of a validation: either a valid value or a list of errors. */
sealed interface Validated<out T> {
    data class Valid<T>(val value: T) : Validated<T>
    /**
     * Typed as Nothing so it fits any Validated<T> through covariance.
     */
    data class Invalid(val errors: List<String>) : Validated<Nothing>
}
