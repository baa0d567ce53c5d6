/*
 * Encrypts strings and byte arrays with AES-GCM under two keys: a master key held in the Android
 * keystore, and a random data key stored in preferences encrypted by the master key. Every
 * operation feeds the caller's purpose string in as additional authenticated data, so a ciphertext
 * only decrypts under the same purpose. put and get store master-key ciphertexts in private
 * preferences, bound to their id. The byte and cache methods use the data key, and the cache
 * methods reuse per-thread Cipher and Mac instances.
 */
package com.brirotix.player

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecretVault(context: Context) {
    private var cachedMaster: SecretKey? = null
    private val prefs = context.getSharedPreferences("encrypted_sources_v1", Context.MODE_PRIVATE)
    private val alias = "brirotix.sources.v1"
    private val cacheEncoder = ThreadLocal.withInitial { Cipher.getInstance("AES/GCM/NoPadding") }
    private val cacheDecoder = ThreadLocal.withInitial { Cipher.getInstance("AES/GCM/NoPadding") }
    private val cacheMac = ThreadLocal.withInitial { Mac.getInstance("HmacSHA256") }

    // Master key lives in the Android keystore and is created on first use.
    @Synchronized private fun key(): SecretKey {
        // The key is cached after the first lookup or generation. Synchronization keeps concurrent
        // first calls on this instance from each generating a key under the alias.
        cachedMaster?.let { return it }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { cachedMaster = it; return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey().also { cachedMaster = it }
    }

    fun encrypt(value: String, purpose: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The keystore key requires randomized encryption, so the cipher creates the IV itself and
        // it is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(purpose.toByteArray())
        return "v1." + Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "." +
            Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(value: String, purpose: String): String {
        val parts = value.split('.')
        // Expects the "v1.<iv>.<ciphertext>" shape that encrypt produces. A different purpose or
        // altered data makes doFinal throw.
        require(parts.size == 3 && parts[0] == "v1") { "Formato de almacenamiento cifrado no válido." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)))
        cipher.updateAAD(purpose.toByteArray())
        return String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)))
    }

    /**
     * The id doubles as the purpose, so a stored value copied under another id fails to decrypt.
     */
    fun put(id: String, value: String) { prefs.edit().putString(id, encrypt(value, id)).apply() }
    fun get(id: String): String? = prefs.getString(id, null)?.let { decrypt(it, id) }
    fun remove(id: String) { prefs.edit().remove(id).apply() }
    fun contains(id: String): Boolean = prefs.contains(id)

    // Random AES data key, stored wrapped by the keystore master key.
    private val dataKey: SecretKey by lazy {
        // The first access generates 32 random bytes and saves them wrapped by the master key.
        // Later accesses unwrap the saved copy, so the key stays the same across restarts.
        val wrapped = prefs.getString("__payload_key_v1", null)
        val raw = if (wrapped != null) Base64.decode(decrypt(wrapped, "payload-key"), Base64.NO_WRAP) else ByteArray(32).also { bytes ->
            SecureRandom().nextBytes(bytes)
            prefs.edit().putString("__payload_key_v1", encrypt(Base64.encodeToString(bytes, Base64.NO_WRAP), "payload-key")).apply()
        }
        SecretKeySpec(raw, "AES")
    }

    // Layout: version byte (1), 12-byte IV, ciphertext with tag.
    fun encryptBytes(value: ByteArray, purpose: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, dataKey)
        cipher.updateAAD(purpose.toByteArray())
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(value)
    }

    fun decryptBytes(value: ByteArray, purpose: String): ByteArray {
        // The 1-byte version, 12-byte IV and 16-byte tag take 29 bytes, so at least one ciphertext
        // byte must follow them.
        require(value.size > 29 && value[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, dataKey, GCMParameterSpec(128, value.copyOfRange(1, 13)))
        cipher.updateAAD(purpose.toByteArray())
        return cipher.doFinal(value.copyOfRange(13, value.size))
    }

    fun encryptCache(value: String, purpose: String): String {
        // Each thread gets its own instance because a Cipher is not safe to share. Calling init
        // without parameters picks a fresh random IV on every call.
        val cipher = requireNotNull(cacheEncoder.get())
        cipher.init(Cipher.ENCRYPT_MODE, dataKey)
        cipher.updateAAD(purpose.toByteArray())
        return "c1." + Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "." +
            Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    fun fingerprintCache(value: String, purpose: String): String {
        val mac = requireNotNull(cacheMac.get())
        // The result is deterministic: the same purpose and value always give the same
        // fingerprint. The zero byte separates the purpose from the value.
        mac.init(SecretKeySpec(dataKey.encoded, "HmacSHA256"))
        mac.update(purpose.toByteArray())
        mac.update(0)
        return Base64.encodeToString(mac.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    fun decryptCache(value: String, purpose: String): String {
        // Values without the c1 prefix are treated as master-key v1 ciphertexts and passed to
        // decrypt.
        if (!value.startsWith("c1.")) return decrypt(value, purpose)
        val parts = value.split('.')
        val cipher = requireNotNull(cacheDecoder.get())
        cipher.init(Cipher.DECRYPT_MODE, dataKey, GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)))
        cipher.updateAAD(purpose.toByteArray())
        return String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)))
    }
}
