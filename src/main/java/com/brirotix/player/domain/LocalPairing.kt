/*
 * Runs a key-agreement pairing in which request checks a peer's hex public value, hashes the
 * shared value into a key and stores a Pending entry under a random ticket for sixty seconds. It
 * returns the ticket, its own public value and a six-digit code that both sides can compare.
 * decide records one answer for that ticket, and poll reports the ticket's state, handing the root
 * key through the entry's cipher once it is approved. The four instance methods are synchronized,
 * and close stops new requests and drops every entry.
 */
package com.brirotix.player.domain

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Diffie-Hellman pairing handshake: a peer requests a ticket, the user approves or denies it,
 * and an approved peer receives the root key sealed with the shared key.
 */
class LocalPairing(
    private val rootKey: ByteArray,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class Offer(val ticket: String, val publicKey: String, val code: String)

    // decision stays null until decide runs, and until is an absolute clock deadline.
    private data class Pending(
        val cipher: MobileCipher,
        val until: Long,
        var decision: Boolean? = null,
    )

    private val pending = HashMap<String, Pending>()
    private val random = SecureRandom()
    private var attempts = 0
    private var closed = false

    @Synchronized
    fun request(publicHex: String): Offer {
        // At most three requests per instance, none after close().
        require(!closed && ++attempts <= 3)
        // The attempt is counted before validation, so a rejected public value still uses one of
        // the three.
        val peer = validate(publicHex)
        // Takes 320 random bits and raises the result to at least 2, so the exponent is never 0 or
        // 1.
        val secret = BigInteger(320, random).max(BigInteger.TWO)
        val own = BigInteger.TWO.modPow(secret, PRIME)
        val key = sharedKey(peer.modPow(secret, PRIME))
        // Eighteen random bytes encode to exactly 24 URL-safe characters with no padding.
        val ticket = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(18).also { random.nextBytes(it) })
        pending[ticket] = Pending(MobileCipher(key), clock() + 60_000L)
        return Offer(ticket, own.toString(16), verification(key))
    }

    @Synchronized
    fun decide(ticket: String, allow: Boolean) {
        // Only the first answer given before the deadline counts; unknown, expired or already
        // decided tickets are ignored without error.
        pending[ticket]?.takeIf { !closed && clock() < it.until && it.decision == null }?.decision = allow
    }

    @Synchronized
    fun poll(ticket: String): Pair<String, String?> {
        val p = pending[ticket] ?: return "expired" to null
        // Expired entries are removed here on the first poll after the deadline.
        if (closed || clock() >= p.until) {
            pending.remove(ticket)
            return "expired" to null
        }
        return when (p.decision) {
            null -> "pending" to null
            false -> "denied" to null
            true -> "approved" to p.cipher.seal(
                Base64.getUrlEncoder().withoutPadding().encodeToString(rootKey),
            )
        }
    }

    @Synchronized
    fun close() {
        closed = true
        pending.clear()
    }

    companion object {
        const val PRIME_HEX =
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
                "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
                "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
                "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
                "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
                "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
                "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
                "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF"
        val PRIME = BigInteger(PRIME_HEX, 16)
        private val ORDER = PRIME.subtract(BigInteger.ONE).divide(BigInteger.TWO)

        fun validate(hex: String): BigInteger {
            // Allows at most 512 hex digits, the same width as PRIME_HEX.
            require(hex.matches(Regex("[0-9a-fA-F]{1,512}")))
            val value = BigInteger(hex, 16)
            // Rejects 0, 1 and PRIME minus 1 as well as anything at or above PRIME.
            require(value >= BigInteger.TWO && value <= PRIME.subtract(BigInteger.TWO))
            // By Euler's criterion, a result of 1 means the value is a quadratic residue modulo
            // PRIME.
            require(value.modPow(ORDER, PRIME) == BigInteger.ONE)
            return value
        }

        /**
         * Left-padding to 512 hex digits makes both sides hash the same string even when the
         * shared value has leading zeros.
         */
        fun sharedKey(shared: BigInteger): ByteArray =
            MessageDigest.getInstance("SHA-256")
                .digest(shared.toString(16).padStart(512, '0').toByteArray(Charsets.US_ASCII))

        fun verification(key: ByteArray): String {
            var value = 0L
            // Reads the first four bytes as an unsigned big-endian number: bytes 01 02 03 04 give
            // 16909060, and modulo one million that gives "909060".
            for (b in key.take(4)) value = (value shl 8) + (b.toInt() and 255)
            return (value % 1_000_000L).toString().padStart(6, '0')
        }
    }
}
