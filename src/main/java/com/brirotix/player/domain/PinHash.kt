/*
 * Hashes four-digit PINs with PBKDF2-HMAC-SHA256 at 120,000 iterations and 256-bit output under a
 * random 16-byte salt, stored as "salt:hash" in Base64. verify re-derives with the stored salt and
 * compares in constant time.
 */
package com.brirotix.player.domain

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinHash {
    fun create(pin: String): String {
        // Anything but exactly four ASCII digits throws IllegalArgumentException.
        require(pin.matches(Regex("[0-9]{4}")))
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        return Base64.getEncoder().encodeToString(salt) + ":" +
            Base64.getEncoder().encodeToString(derive(pin, salt))
    }

    /**
     * Malformed input, including bad Base64 or a missing colon, yields false instead of throwing.
     */
    fun verify(pin: String, encoded: String): Boolean = runCatching {
        pin.matches(Regex("[0-9]{4}")) &&
            encoded.split(':').takeIf { it.size == 2 }?.let { (saltValue, hashValue) ->
                val salt = Base64.getDecoder().decode(saltValue)
                MessageDigest.isEqual(derive(pin, salt), Base64.getDecoder().decode(hashValue))
            } ?: false
    }.getOrDefault(false)

    private fun derive(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256))
            .encoded
}
