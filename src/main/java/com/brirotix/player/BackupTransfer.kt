/*
 * Runs a small HTTP/1.1 server on a site-local or loopback address so a browser on the same
 * network can pair with a six-digit code, then download the current backup, confirm it was saved,
 * or upload a backup to restore. An accept thread hands each connection to a two-thread pool,
 * where handle parses the request line and headers, checks session expiry, Host and Origin, and
 * routes by method and path. A successful pairing returns a bearer token that every later route
 * requires. A timer closes the session once the deadline passes, extend pushes the deadline back,
 * and close shuts down the server socket, open connections and both executors.
 */
package com.brirotix.player

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BackupTransfer(
    private val address: InetAddress,
    private val page: ByteArray,
    private val download: () -> Pair<String, ByteArray>?,
    private val received: (ByteArray) -> Unit,
    private val exported: (String) -> Unit,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val confirmed: (String) -> Unit = {}
) : AutoCloseable {
    private val random = SecureRandom()
    // Always six digits, 100000..999999, because nextInt(900000) yields 0..899999.
    val code = (100000 + random.nextInt(900000)).toString()
    // 32 random bytes in URL-safe Base64 without padding make a 43-character bearer token,
    // returned only by a successful pairing.
    private val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    // Put into the served page in place of __CSRF__ and required in the pairing form, so a pairing
    // post must carry the value from that page.
    private val csrf = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
    // Port 0 lets the system pick a free port, with a backlog of 4, listening only on the given
    // address.
    private val server = ServerSocket(0, 4, address)
    private val workers = Executors.newFixedThreadPool(2)
    private val timer = Executors.newSingleThreadScheduledExecutor()
    // Milliseconds on the now() clock, five minutes ahead; volatile because the timer and worker
    // threads read it.
    @Volatile private var deadline = now() + 300_000
    // attempts and activeTransfers are read and changed only inside synchronized(this).
    private var attempts = 0
    private var activeTransfers = 0
    @Volatile private var closed = false
    // Filenames sent by /download and not yet confirmed; each /confirm-export consumes one entry.
    private val delivered = ConcurrentHashMap.newKeySet<String>()
    // Tracked so close() can also cut off connections that are still being handled.
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    val url = "http://${address.hostAddress}:${server.localPort}"

    init {
        // Construction fails with IllegalArgumentException for any other address.
        require(address.isSiteLocalAddress || address.isLoopbackAddress)
        // Checked once a second, so the session ends within about a second after the deadline.
        timer.scheduleAtFixedRate({
            if (now() >= deadline) close()
        }, 1, 1, TimeUnit.SECONDS)
        Thread({
            while (!closed) {
                try {
                    val socket = server.accept()
                    socket.soTimeout = 15_000
                    // Peers that are neither site-local nor loopback are dropped without any
                    // response.
                    if (!socket.inetAddress.isSiteLocalAddress && !socket.inetAddress.isLoopbackAddress) {
                        socket.close()
                        continue
                    }
                    sockets.add(socket)
                    workers.execute {
                        try {
                            // use closes the connection whether handle returns or throws, and
                            // finally stops tracking it.
                            socket.use(::handle)
                        } finally {
                            sockets.remove(socket)
                        }
                    }
                } catch (_: Exception) {
                    // Any accept failure ends the session, including the one caused when close()
                    // shuts the server socket; the closed check skips that case.
                    if (!closed) close()
                }
            }
        }, "backup-lan").apply { isDaemon = true }.start()
    }

    // Rounds up to whole seconds and never goes negative: 1 ms left gives 1, 1000 gives 1, 1001
    // gives 2.
    val remaining: Long get() = ((maxOf(deadline - now(), 0) + 999) / 1000)
    // Throws after close; sets a fresh five minutes from now instead of adding to the time left.
    fun extend() { check(!closed); deadline = now() + 300_000 }

    override fun close() {
        // The flag makes repeated calls do nothing; closing the server socket ends the accept loop
        // and shutdownNow interrupts the workers.
        if (closed) return
        closed = true
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        workers.shutdownNow()
        timer.shutdownNow()
    }

    // Constant-time comparison of secrets.
    private fun equal(a: String, b: String) = MessageDigest.isEqual(
        a.toByteArray(Charsets.UTF_8),
        b.toByteArray(Charsets.UTF_8)
    )

    // Reads one byte at a time up to LF; end of stream or 4096 bytes without LF throws, which
    // handle answers with 400. A trailing CR is dropped.
    private fun line(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            require(value >= 0 && out.size() < 4096)
            if (value == '\n'.code) break
            out.write(value)
        }
        return out.toString("US-ASCII").trimEnd('\r')
    }

    private fun handle(socket: Socket) {
        try {
            val input = socket.getInputStream().buffered()
            val first = line(input).split(' ')
            // The request line must be exactly three space-separated parts.
            require(first.size == 3)
            val method = first[0]
            val path = first[1]
            val headers = LinkedHashMap<String, String>()
            var bytes = 0
            while (true) {
                val text = line(input)
                if (text.isEmpty()) break
                bytes += text.length
                // Header text must stay under 16384 characters with at most 40 headers; a repeated
                // name, compared case-insensitively, fails the next check.
                require(bytes < 16_384 && headers.size < 40)
                val key = text.substringBefore(':').lowercase(Locale.ROOT)
                require(!headers.containsKey(key))
                headers[key] = text.substringAfter(':', "").trim()
            }
            // Expiry is checked after the headers are read but before any body is read.
            if (closed || now() >= deadline) return reply(socket, 410, "Sesión terminada".toByteArray())
            // Host must equal exactly ip:port, and an Origin, if sent, must equal url.
            if (headers["host"] != "${address.hostAddress}:${server.localPort}" ||
                headers["origin"]?.let { it != url } == true
            ) return reply(socket, 403, ByteArray(0))
            if (method == "GET" && path == "/") {
                val html = String(page, Charsets.UTF_8).replace("__CSRF__", csrf)
                return reply(socket, 200, html.toByteArray(), type = "text/html; charset=utf-8")
            }
            // Every method other than GET needs an Origin equal to url, so a POST without Origin
            // is refused.
            if (headers["origin"] != url && method != "GET") return reply(socket, 403, ByteArray(0))
            // A missing or non-numeric Content-Length becomes 0, which each body route's range
            // rejects.
            val size = headers["content-length"]?.toIntOrNull() ?: 0
            if (method == "POST" && path == "/pair") {
                if (size !in 1..200) return reply(socket, 400, ByteArray(0))
                val bytesValue = ByteArray(size)
                DataInputStream(input).readFully(bytesValue)
                // Split on & and on the first =, without URL-decoding: "csrf=abc&code=123456"
                // gives csrf to abc and code to 123456.
                val form = String(bytesValue, Charsets.UTF_8).split('&').associate {
                    it.substringBefore('=') to it.substringAfter('=')
                }
                // Each pairing attempt counts, successful or not.
                val accepted = synchronized(this) {
                    // The lambda runs at once; from the sixth try on, attempts < 5 short-circuits,
                    // so even the right code fails and the counter stops rising.
                    attempts < 5 && {
                        attempts++
                        equal(form["csrf"] ?: "", csrf) && equal(form["code"] ?: "", code)
                    }()
                }
                return if (accepted) reply(socket, 200, token.toByteArray())
                else reply(socket, 403, "Código incorrecto o demasiados intentos. Abre otra sesión en la TV.".toByteArray())
            }
            // Every route past this point needs "Authorization: Bearer " followed by the token.
            if (!equal(headers["authorization"] ?: "", "Bearer $token")) return reply(socket, 403, ByteArray(0))
            if (method == "GET" && path == "/download") {
                val backup = download() ?: return reply(socket, 404, "Crea o selecciona un respaldo en la TV.".toByteArray())
                // If inspect throws, nothing has been written yet and the client gets the 400 from
                // the catch.
                BackupArchive.inspect(backup.second)
                val raw = backup.first
                // A name outside this pattern is replaced with the default, e.g. "my
                // backup.mmpbackup" fails because of its space.
                val filename = if (raw.matches(Regex("[A-Za-z0-9_.-]+\\.mmpbackup"))) raw
                else "StartPoint.mmpbackup"
                reply(
                    socket,
                    200,
                    backup.second,
                    "Content-Disposition: attachment; filename=\"$filename\"\r\n",
                    "application/octet-stream"
                )
                // Runs only after reply returns, so a failed write neither reports the export nor
                // allows a confirmation.
                exported(filename)
                delivered.add(filename)
                return
            }
            if (method == "POST" && path == "/confirm-export") {
                if (size !in 1..180) return reply(socket, 400, ByteArray(0))
                val bytesValue = ByteArray(size)
                DataInputStream(input).readFully(bytesValue)
                val filename = String(bytesValue, Charsets.UTF_8)
                // remove both checks and consumes the name, so each download allows one
                // confirmation.
                if (!delivered.remove(filename)) return reply(
                    socket,
                    409,
                    "Descarga primero el archivo completo.".toByteArray()
                )
                try {
                    confirmed(filename)
                } catch (error: Exception) {
                    // Restored so the confirmation can be retried; the rethrow leads to a 400.
                    delivered.add(filename)
                    throw error
                }
                return reply(
                    socket,
                    200,
                    "Copia externa confirmada. Se eliminó el archivo local del Fire TV.".toByteArray()
                )
            }
            if (method == "POST" && path == "/upload") {
                // The body must be 60 bytes to 24 MiB (25,165,824 = 24 × 1024 × 1024), and chunked
                // transfer is refused.
                if (size !in 60..25_165_824 || headers.containsKey("transfer-encoding")) {
                    return reply(socket, 413, ByteArray(0))
                }
                // Only one upload at a time.
                val accept = synchronized(this) {
                    // A second upload gets 409 at once instead of waiting for the first.
                    if (activeTransfers > 0) {
                        false
                    } else {
                        activeTransfers += 1
                        true
                    }
                }
                if (!accept) return reply(socket, 409, ByteArray(0))
                try {
                    val bytesValue = ByteArray(size)
                    DataInputStream(input).readFully(bytesValue)
                    BackupArchive.inspect(bytesValue)
                    // Checked again after a possibly long read, so an upload that finishes after
                    // the deadline or after close is not handed on.
                    check(!closed && now() < deadline)
                    received(bytesValue)
                    reply(socket, 200, "Archivo recibido. Autoriza la restauración y escribe su contraseña en la TV.".toByteArray())
                } finally {
                    // Released in finally so a failed read or inspection frees the slot.
                    synchronized(this) { activeTransfers -= 1 }
                }
                return
            }
            // Any other authenticated route gets 404.
            reply(socket, 404, ByteArray(0))
        } catch (_: Exception) {
            // Any malformed or failed request gets a bare rejection.
            runCatching { socket.getOutputStream().write("HTTP/1.1 400 Rejected\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()) }
        }
    }

    // The reason phrase is empty for 200 and "Rejected" otherwise; extra goes just before the
    // blank line, so it must end with CRLF. The headers forbid caching and limit the page to
    // inline script and style and same-origin requests.
    private fun reply(
        socket: Socket,
        status: Int,
        body: ByteArray,
        extra: String = "",
        type: String = "text/plain; charset=utf-8"
    ) {
        val output = socket.getOutputStream()
        output.write(
            ("HTTP/1.1 $status ${if (status == 200) "" else "Rejected"}\r\n" +
                    "Content-Type: $type\r\nContent-Length: ${body.size}\r\n" +
                    "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n" +
                    "Referrer-Policy: no-referrer\r\n" +
                    "Content-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; " +
                    "style-src 'unsafe-inline'; connect-src 'self'; form-action 'self'; " +
                    "frame-ancestors 'none'\r\nConnection: close\r\n$extra\r\n")
                .toByteArray()
        )
        output.write(body)
        output.flush()
    }
}
