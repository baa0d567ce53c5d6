/*
 * Encrypts strings with AES-CBC and then authenticates them with HMAC-SHA256, producing Base64 of
 * a 16-byte IV, the ciphertext and a 32-byte tag. The encryption and authentication subkeys are
 * both derived from the single key by HMAC over fixed labels. open checks the tag before
 * decrypting, so only values sealed under the same key open.
 */
package com.brirotix.player.domain

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class MobileCipher @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class) constructor(
    val key: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) },
) {

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun mac(bytes: ByteArray, key: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(bytes)
        }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun seal(value: String): String {
        // A fresh random IV per call makes equal plaintexts seal to different outputs.
        val iv = ByteArray(16).also(SecureRandom()::nextBytes)
        val encrypted = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(encryption, "AES"), IvParameterSpec(iv))
            iv + doFinal(value.toByteArray())
        }
        // The tag covers the IV as well as the ciphertext.
        return Base64.getEncoder().encodeToString(encrypted + mac(encrypted, authentication))
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(value: String): String {
        // Caps the encoded length before any decoding work.
        require(value.length <= 98_304)
        val bytes = Base64.getDecoder().decode(value)
        // The minimum is 64 bytes: a 16-byte IV, at least one 16-byte padded block and the 32-byte
        // tag.
        require(bytes.size >= 64)
        val encrypted = bytes.copyOfRange(0, bytes.size - 32)
        // The comparison is constant-time, and a mismatch throws IllegalArgumentException before
        // any decryption.
        require(MessageDigest.isEqual(mac(encrypted, authentication), bytes.copyOfRange(bytes.size - 32, bytes.size)))
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(encryption, "AES"),
                IvParameterSpec(encrypted.copyOfRange(0, 16)),
            )
            String(doFinal(encrypted.copyOfRange(16, encrypted.size)))
        }
    }

    // Both subkeys are computed during construction, which is why the constructor declares MAC
    // exceptions.
    private val encryption = mac("enc".toByteArray(), key)
    private val authentication = mac("mac".toByteArray(), key)
}
