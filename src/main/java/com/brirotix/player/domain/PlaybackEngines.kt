/*
 * Validates engine names and picks one: a valid remembered choice wins, then a valid default, else
 * MAIN.
 */
package com.brirotix.player.domain

object PlaybackEngines {
    const val MAIN = "Principal"
    const val ALTERNATIVE = "Alternativo"
    fun valid(value: String?) = value in setOf(MAIN, ALTERNATIVE)
    fun key(entry: Entry) = ProviderUrls.stableId(ProfileRules.itemKey(entry))
    fun select(default: String, remembered: String?) = remembered?.takeIf(::valid) ?: default.takeIf(::valid) ?: MAIN
}
