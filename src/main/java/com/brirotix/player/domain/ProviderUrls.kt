/*
 * Validates HTTP/HTTPS provider addresses and builds the Xtream-style API, EPG and stream URLs
 * from a ConnectionConfig. Every builder goes through root, which calls validate, so each
 * generated URL inherits the same checks. Credentials, ids and parameter names are percent-encoded
 * with encode. stableId turns any string into a short hex identifier.
 */
package com.brirotix.player.domain

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale

object ProviderUrls {
    /**
     * MessageDigest is not thread-safe, so each thread gets its own instance and reuses it on
     * every call; digest() resets it afterwards.
     */
    private val identityDigest = ThreadLocal.withInitial { MessageDigest.getInstance("SHA-256") }

    fun validate(value: String): URI {
        // The length is checked before trimming, so surrounding whitespace counts toward the
        // limit.
        require(value.length in 1..8192) { "La dirección está vacía o es demasiado larga." }
        val uri = runCatching { URI(value.trim()) }
            .getOrElse { throw IllegalArgumentException("Dirección no válida.") }
        require(
            uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
                !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null
        ) {
            "Usa una dirección HTTP/HTTPS válida, sin usuario dentro del host."
        }
        // A port of -1 means none was given; an explicit port must fall within the valid range.
        if (uri.port != -1) require(uri.port in 1..65535) { "Puerto no válido." }
        return uri
    }

    fun host(value: String): String = validate(value).host.lowercase(Locale.ROOT)

    fun origin(value: String): String {
        val input = validate(value)
        val scheme = input.scheme.lowercase(Locale.ROOT)
        val port = when {
            scheme == "http" && input.port == 80 -> -1
            scheme == "https" && input.port == 443 -> -1
            else -> input.port
        }
        return URI(scheme, null, input.host.lowercase(Locale.ROOT), port, null, null, null)
            .toASCIIString()
    }

    fun root(config: ConnectionConfig): String {
        val input = validate(config.server)
        require(input.rawQuery == null) {
            "En Xtream introduce el servidor base; usuario y contraseña van en sus campos."
        }
        return config.server.trim().trimEnd('/')
            .removeSuffix("/player_api.php")
            .removeSuffix("/get.php")
            .removeSuffix("/xmltv.php")
    }

    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun api(
        config: ConnectionConfig,
        action: String? = null,
        id: String? = null,
        idKey: String = "series_id"
    ): String = "${root(config)}/player_api.php?username=${encode(config.username)}&password=${encode(config.password)}" +
        (action?.let { "&action=${encode(it)}" }.orEmpty()) +
        (id?.let { "&${encode(idKey)}=${encode(it)}" }.orEmpty())

    fun epg(config: ConnectionConfig): String =
        "${root(config)}/xmltv.php?username=${encode(config.username)}&password=${encode(config.password)}"

    fun stream(config: ConnectionConfig, kind: MediaKind, id: String, extension: String): String {
        // Extensions that are empty, longer than 8 characters or contain other symbols fall back
        // by kind, for example "m3u8?x" becomes "m3u8" for a channel.
        val resolvedExtension = extension.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
            ?: if (kind == MediaKind.CHANNEL) "m3u8" else "mp4"
        val route = when (kind) {
            MediaKind.CHANNEL -> "live"
            MediaKind.MOVIE -> "movie"
            MediaKind.SERIES -> "series"
        }
        return "${root(config)}/$route/${encode(config.username)}/${encode(config.password)}/${encode(id)}.$resolvedExtension"
    }

    // Hex of the first 12 bytes of the SHA-256 digest (24 characters).
    fun stableId(value: String): String {
        val bytes = identityDigest.get().digest(value.toByteArray(Charsets.UTF_8))
        val alphabet = "0123456789abcdef"
        // Each character index maps to byte index/2, even indices taking the high nibble, so 0xA3
        // gives "a3".
        return CharArray(24) { index ->
            val byte = bytes[index / 2].toInt() and 0xff
            if (index % 2 == 0) alphabet[byte ushr 4] else alphabet[byte and 0x0F]
        }.concatToString()
    }
}
