/*
 * Sends GET requests to URLs that ProviderUrls.validate accepts, through one shared OkHttpClient,
 * and hands the response body to the caller's block as a stream. A non-success status becomes a
 * ProviderFailure carrying its code. A body over the limit fails either at once, from its declared
 * length, or while it is being read, through LimitedStream. message turns any error chain into a
 * Spanish line for the user and gives the first HTTP status it finds priority.
 */
package com.brirotix.player

import androidx.media3.datasource.HttpDataSource
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.ProviderUrls
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** The app's HTTP layer: http/https only, bounded bodies, provider errors with their status code. */
object SafeNetwork {
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, used when no override is passed.
     */
    private const val DEFAULT_LIMIT = 64L * 1024 * 1024
    /**
     * A connection may take up to 15 s, each read may wait 30 s without data, and a whole call,
     * body included, may run at most 10 minutes.
     */
    private val base = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    fun client(config: ConnectionConfig): OkHttpClient = base

    fun <T> read(
        config: ConnectionConfig,
        url: String,
        maxBytesOverride: Long? = null,
        headers: Map<String, String> = emptyMap(),
        block: (InputStream) -> T,
    ): T {
        val request = Request.Builder().url(ProviderUrls.validate(url).toString()).apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        val limit = maxBytesOverride ?: DEFAULT_LIMIT
        // use closes the response when block returns or throws, so block must read everything it
        // needs before it returns.
        client(config).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ProviderFailure("El servidor respondió con el código ${response.code}.", response.code)
            val body = response.body ?: throw ProviderFailure("El servidor no devolvió contenido.")
            // contentLength is -1 when the server sends no length, so this check only rejects
            // bodies declared too large; LimitedStream covers the rest.
            if (body.contentLength() > limit) throw ProviderFailure("La respuesta supera el tamaño permitido.")
            return block(LimitedStream(body.byteStream(), limit))
        }
    }

    fun text(config: ConnectionConfig, url: String, maxBytes: Long): String =
        read(config, url, maxBytes) { it.bufferedReader(Charsets.UTF_8).readText() }

    fun message(error: Throwable): String {
        // Walks the error and its causes and takes the first status code found, from either a
        // ProviderFailure or a Media3 response-code error. For example, an exception wrapping a
        // ProviderFailure with code 404 gives the 404 line.
        val code = generateSequence(error) { it.cause }.mapNotNull {
            (it as? ProviderFailure)?.statusCode ?: (it as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        }.firstOrNull()
        return when {
            code == 401 || code == 403 -> "Acceso rechazado. Revisa la cuenta y el límite de conexiones."
            code == 404 -> "El proveedor no ofrece esta dirección u operación."
            code == 429 -> "Demasiadas solicitudes. Inténtalo más tarde."
            error is ProviderFailure -> error.safeMessage
            error is IllegalArgumentException && !error.message.isNullOrBlank() -> error.message.orEmpty()
            else -> "No se pudo completar la operación. Revisa la red, la cuenta y la lista."
        }
    }

    /**
     * Throws once the running total passes the limit, so a body of exactly limit bytes still reads
     * in full. The end of the stream (-1) and zero-byte reads add nothing to the total.
     */
    private class LimitedStream(input: InputStream, private val limit: Long) : FilterInputStream(input) {
        private var total = 0L
        private fun count(read: Int): Int {
            if (read > 0) total += read
            if (total > limit) throw ProviderFailure("La respuesta supera el tamaño permitido.")
            return read
        }
        override fun read(): Int = super.read().also { if (it >= 0) count(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len))
    }
}
