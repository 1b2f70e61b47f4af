/*
 * Holds the single verification-environment string that every Feature entry passes as verifiedOn.
 */
package io.github.altalix.appguard.policy

internal const val VERIFIED_ON = "Android 14 (API 34) x86_64 emulator, Vector 2.2 (Xposed API 102), probe app"
