/*
 * Packs a JSONObject into a password-protected byte blob and unpacks it again. Encrypting
 * serializes to UTF-8, gzips, and seals the result with AES-GCM under a PBKDF2-HMAC-SHA256 key. A
 * 44-byte clear header holds magic, version 1, iteration count, 16-byte salt and 12-byte nonce,
 * and is also bound as additional authenticated data. Decrypting parses that header through
 * envelope, rederives the key, authenticates, inflates under a size bound and screens nesting
 * depth before parsing. Keys and plaintext buffers are zero-filled after use.
 */
package com.brirotix.player

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONObject

object BackupArchive {
    /**
     * Cap on the whole encrypted file (24 MiB), checked after encrypting and before decrypting.
     */
    const val MAX_FILE = 24 * 1024 * 1024
    /**
     * Cap on the uncompressed JSON bytes, enforced both when encrypting and when inflating.
     */
    const val MAX_PLAIN = 64 * 1024 * 1024
    /**
     * Written into every header; envelope rejects any other count.
     */
    const val ITERATIONS = 600_000
    private val magic = "SPPBKUP1".toByteArray(Charsets.US_ASCII)
    private val random = SecureRandom()
    /**
     * Salt is 16 random bytes and key is the 32-byte derived AES key; encrypt(json, material)
     * requires exactly these sizes.
     */
    data class Material(val salt: ByteArray, val key: ByteArray)

    fun material(password: CharArray): Material {
        require(password.size in 8..256) { "Usa una contraseña de 8 a 256 caracteres." }
        val salt = ByteArray(16).also(random::nextBytes)
        return Material(salt, derive(password, salt, ITERATIONS))
    }

    private fun derive(password: CharArray, salt: ByteArray, count: Int): ByteArray {
        // 256 is the key length in bits, giving a 32-byte AES-256 key.
        val spec = PBEKeySpec(password, salt, count, 256)
        // clearPassword wipes the spec's own copy of the password even when derivation throws; the
        // caller's array is left as is.
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally { spec.clearPassword() }
    }

    fun encrypt(json: JSONObject, password: CharArray): ByteArray {
        // The key is zero-filled whether or not encryption succeeds; the salt survives only inside
        // the output header.
        val material = material(password)
        return try { encrypt(json, material) } finally { material.key.fill(0) }
    }

    fun encrypt(json: JSONObject, material: Material): ByteArray {
        require(material.salt.size == 16 && material.key.size == 32)
        val raw = json.toString().toByteArray(Charsets.UTF_8)
        require(raw.size <= MAX_PLAIN)
        // Compression must come before encryption, since ciphertext does not compress.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(raw) } }.toByteArray()
        raw.fill(0)
        // A fresh random nonce on every call, so one Material can encrypt several times.
        val nonce = ByteArray(12).also(random::nextBytes)
        // Header layout: 8 magic + 4 version + 4 iterations + 16 salt + 12 nonce = 44 bytes, the
        // offsets envelope reads back; as AAD, any edit to it fails authentication.
        val aad = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).use {
                it.write(magic); it.writeInt(1); it.writeInt(ITERATIONS)
                it.write(material.salt); it.write(nonce)
            }
        }.toByteArray()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(material.key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }
        // Output is header, then ciphertext with its 16-byte tag; an oversized result throws only
        // after the work is done.
        return try {
            (aad + cipher.doFinal(zipped)).also { require(it.size <= MAX_FILE) }
        } finally { zipped.fill(0) }
    }

    /**
     * Checks size and header without a password, throwing IllegalArgumentException with a
     * user-facing message on failure.
     */
    fun inspect(bytes: ByteArray) { envelope(bytes) }

    private fun envelope(bytes: ByteArray): Envelope {
        // 60 is the 44-byte header plus the 16-byte tag of an empty ciphertext, so the header
        // reads below cannot run out of bytes.
        require(bytes.size in 60..MAX_FILE) { "El archivo está incompleto o supera 24 MB." }
        val input = DataInputStream(ByteArrayInputStream(bytes))
        val actualMagic = ByteArray(8).also(input::readFully)
        require(actualMagic.contentEquals(magic)) { "No es un respaldo de Start Point Player." }
        require(input.readInt() == 1) { "Formato más reciente o incompatible. Actualiza la app." }
        val count = input.readInt().also { require(it == ITERATIONS) { "Parámetros de cifrado incompatibles." } }
        val salt = ByteArray(16).also(input::readFully)
        val nonce = ByteArray(12).also(input::readFully)
        // The first 44 bytes are kept verbatim as AAD; the rest is ciphertext plus tag.
        return Envelope(bytes.copyOfRange(0, 44), salt, nonce, count, bytes.copyOfRange(44, bytes.size))
    }

    fun decrypt(bytes: ByteArray, password: CharArray): JSONObject {
        val meta = envelope(bytes)
        require(password.size <= 256)
        val runtime = Runtime.getRuntime()
        // Free heap estimate: maximum heap minus what is currently in use.
        val available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        // Example: a 24 MiB file needs more than 104 MiB free (4 × 24 + 8).
        require(available > bytes.size * 4L + 8L * 1024 * 1024) {
            "Memoria insuficiente para este archivo. Prueba un respaldo personalizado más pequeño."
        }
        val key = derive(password, meta.salt, meta.iterations)
        val zipped = try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, meta.nonce))
                updateAAD(meta.aad)
                doFinal(meta.ciphertext)
            }
        } catch (_: Exception) {
            // Wrong password, tampered header and corrupt data all end in this one message.
            throw IllegalArgumentException("Contraseña incorrecta o archivo dañado.")
        } finally { key.fill(0) }
        return try {
            // A quarter of the earlier estimate, clamped to Int; e.g. 100 MiB free gives 25 MiB,
            // below MAX_PLAIN.
            val availableBuild = (available / 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val limit = minOf(MAX_PLAIN, availableBuild)
            // Bounded so a small gzip stream cannot inflate past the limit.
            val raw = GZIPInputStream(ByteArrayInputStream(zipped)).use { readBounded(it, limit) }
            try {
                val text = String(raw, Charsets.UTF_8)
                // Tracks string state so brackets inside quoted text are not counted; e.g.
                // {"a":"{"} peaks at depth 1, and anything deeper than 48 is rejected before
                // JSONObject parses it.
                var depth = 0; var quoted = false; var escaped = false
                text.forEach { character ->
                    when {
                        escaped -> escaped = false
                        // Escapes are honoured only inside strings, so an escaped quote does not
                        // end one.
                        quoted && character == '\\' -> escaped = true
                        character == '"' -> quoted = !quoted
                        !quoted -> when (character) {
                            '{', '[' -> { depth++; require(depth <= 48) { "Estructura de archivo demasiado compleja." } }
                            '}', ']' -> depth--
                        }
                    }
                }
                JSONObject(text)
            } finally { raw.fill(0) }
        } finally { zipped.fill(0) }
    }

    /**
     * Copies in 8 KiB chunks and throws once the total would exceed max; exactly max bytes pass.
     * The stream is not closed here.
     */
    fun readBounded(input: InputStream, max: Int = MAX_FILE): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            require(output.size() + read <= max) { "El archivo supera el tamaño permitido." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private data class Envelope(val aad: ByteArray, val salt: ByteArray, val nonce: ByteArray, val iterations: Int, val ciphertext: ByteArray)
}
