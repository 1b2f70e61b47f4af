package io.github.altalix.appguard.ui

/** Status tone. */
enum class Tone { GOOD, WARN, BAD, NEUTRAL }
