package io.github.altalix.appguard.policy

/** Result of resolving a policy: the [effective] policy to apply and human-readable [issues] about the saved rules. */
data class Resolution(val effective: EffectivePolicy, val issues: List<String>)
