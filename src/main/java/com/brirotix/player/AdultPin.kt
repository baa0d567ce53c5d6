/*
 * Keeps one adult PIN in the vault as a hash, so it can be set, checked, removed and tested for
 * presence.
 */
package com.brirotix.player

import com.brirotix.player.domain.PinHash

class AdultPin(private val vault: SecretVault) {
    fun exists(): Boolean = vault.contains("adult.pin")
    fun set(pin: String) = vault.put("adult.pin", PinHash.create(pin))
    fun verify(pin: String): Boolean = vault.get("adult.pin")?.let { PinHash.verify(pin, it) } ?: false
    fun remove() = vault.remove("adult.pin")
}
