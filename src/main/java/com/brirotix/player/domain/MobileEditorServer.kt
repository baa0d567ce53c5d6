/*
 * Runs a small HTTP server on one local address so a phone browser can edit one to eight text
 * fields; /input request bodies and replies pass through MobileCipher, whose key is carried in the
 * URL fragment. A listener thread hands each accepted connection to a two-thread pool. serve
 * parses the request header by hand, returns static assets for GET, and sends POST bodies either
 * to LocalPairing or to command. command, syncField and close are synchronized and share the field
 * texts, current index, epoch and sequence number. Callbacks report edits, navigation, remote keys
 * and the final commit to the host. After five minutes every request gets 410.
 */
package com.brirotix.player.domain

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Holds an open server socket, a thread pool and the typed texts, so close must be called to stop
 * accepting connections and blank the stored values.
 */
internal class MobileEditorServer(
    address: InetAddress,
    private val assets: Map<String, ByteArray>,
    title: String,
    initial: String,
    secret: Boolean,
    numeric: Boolean,
    limit: Int,
    private val onChange: (String) -> Unit,
    private val onCommit: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
    private val english: Boolean = false,
    formFields: List<MobileField> = emptyList(),
    selected: Int = 0,
    private val onNavigate: (Int) -> Unit = {},
    private val onFieldChange: (Int, String) -> Unit = { _, _ -> },
    private val labels: Map<String, String> = emptyMap(),
    private val remoteEnabled: Boolean = false,
    private val onRemote: (String, String) -> Unit = { _, _ -> },
    private val onPairRequest: (String, String) -> Unit = { _, _ -> }
) : AutoCloseable {
    // With no form fields given, a single field is built from the title, initial, secret, numeric
    // and limit parameters.
    private val fields = formFields.ifEmpty { listOf(MobileField(title, initial, secret, numeric, limit)) }
    // Starting values are cut to each field's limit, so they already pass the length check in
    // command.
    private val texts = fields.map { it.value.take(it.limit) }.toMutableList()
    // A selected index outside the range is clamped; with three fields, 5 becomes 2 and -1 becomes
    // 0.
    private var field = selected.coerceIn(fields.indices)
    // Incremented whenever the current field changes. Clients echo field and epoch, so an edit
    // aimed at a field that is no longer current gets fresh metadata and is not applied.
    private var epoch = 0L
    private var finished = false
    private val cipher = MobileCipher()
    private val pairing = LocalPairing(cipher.key, clock)
    // Port 0 picks a free port, the backlog is 4, and the socket binds only to the given address.
    private val server = ServerSocket(0, 4, address)
    // Two threads and a queue of four: with AbortPolicy, a seventh simultaneous connection is
    // refused and the listener closes it.
    private val executor = ThreadPoolExecutor(
        2, 2, 0L, TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadFactory { Thread(it, "StartPoint-input").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    // Open sockets are tracked so close can end connections still blocked in a read.
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    // The expiry time is fixed at construction, five minutes after the server is created.
    private val expires = clock() + SESSION_MS
    @Volatile
    private var active = true
    // Highest accepted seq. Starting at -1 lets seq 0 through; a repeated or older seq is
    // acknowledged without any effect.
    private var sequence = -1L
    // Start of the current rate-limit window; requests counts commands inside it.
    private var requestWindow = clock()
    private var requests = 0
    val port: Int get() = server.localPort
    val baseUrl = "http://${address.hostAddress}:$port/"
    // The key goes after '#', and browsers do not send the fragment in HTTP requests.
    val url = baseUrl + "#" + Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.key)

    init {
        require(fields.size in 1..8 && fields.all { it.limit in 1..8192 })
        Thread {
            // The loop also ends when accept throws, which happens once close shuts the server
            // socket.
            while (active) {
                try {
                    val socket = server.accept()
                    sockets.add(socket)
                    try {
                        executor.execute {
                            try {
                                // Whether serve returns or throws, the socket is untracked and
                                // closed.
                                serve(socket)
                            } finally {
                                sockets.remove(socket)
                                runCatching { socket.close() }
                            }
                        }
                    } catch (_: RejectedExecutionException) {
                        sockets.remove(socket)
                        socket.close()
                    }
                } catch (_: IOException) {
                    break
                }
            }
        }.apply {
            isDaemon = true
            name = "StartPoint-input-listener"
            start()
        }
    }

    fun decidePair(ticket: String, allow: Boolean) = pairing.decide(ticket, allow)

    @Synchronized
    fun syncField(index: Int, value: String) {
        if (active && index in fields.indices && value.length <= fields[index].limit) {
            if (field != index) {
                field = index
                epoch += 1
            }
            texts[index] = value
        }
    }

    // Secret texts are never sent back; hasValue only tells the phone that a non-blank secret is
    // stored.
    private fun metadata() = cipher.seal(JSONObject()
        .put("title", fields[field].title)
        .put("value", if (fields[field].secret) "" else texts[field])
        .put("secret", fields[field].secret)
        .put("numeric", fields[field].numeric)
        .put("limit", fields[field].limit)
        .put("english", english)
        .put("hasValue", fields[field].secret && texts[field].isNotBlank())
        .put("field", field)
        .put("epoch", epoch)
        .put("count", fields.size)
        .put("previous", field > 0)
        .put("next", field < fields.lastIndex)
        .put("finished", finished)
        .put("remote", remoteEnabled)
        .put("labels", JSONObject(labels))
        .toString())

    @Synchronized
    private fun command(body: String): Reply {
        // A failed require throws, and serve answers it with 400.
        require(active && clock() < expires)
        // Allows at most 60 commands in a window that lasts just over one second; the 61st in that
        // window throws.
        if (clock() - requestWindow > 1_000L) {
            requestWindow = clock()
            requests = 0
        }
        require(++requests <= 60)
        val request = JSONObject(cipher.open(body))
        val action = request.getString("action")
        require(action in listOf("state", "change", "previous", "next", "confirm", "remote"))
        // Reading state uses no sequence number, so polling cannot block later edits.
        if (action == "state") return Reply(metadata())
        val next = request.getLong("seq")
        if (next <= sequence) return Reply(cipher.seal("""{"ok":true}"""))
        if (action == "remote") {
            require(remoteEnabled)
            val key = request.getString("key")
            require(key in setOf("UP", "DOWN", "LEFT", "RIGHT", "OK", "BACK"))
            val phase = request.optString("phase", "tap")
            // The repeat phase is allowed only for the four arrow keys.
            require(phase in setOf("tap", "down", "up", "repeat") &&
                !(phase == "repeat" && key !in setOf("UP", "DOWN", "LEFT", "RIGHT")))
            sequence = next
            onRemote(key, phase)
            return Reply(metadata())
        }
        if (fields.size > 1) {
            // With several fields, the request must name the field and epoch it was written
            // against.
            require(request.has("field") && request.has("epoch"))
            if (request.getInt("field") != field || request.getLong("epoch") != epoch) return Reply(metadata())
        }
        require(!finished)
        val current = fields[field]
        // keep reuses the stored text, so the client can navigate or confirm without resending a
        // secret value that metadata never returns.
        val value = if (request.optBoolean("keep")) texts[field] else request.getString("value")
        // Numeric fields accept only ASCII digits; an empty value passes.
        require(value.length <= current.limit && (!current.numeric || value.all { it in '0'..'9' }))
        // The sequence number advances only after validation, so a rejected request does not use
        // up a number.
        sequence = next
        texts[field] = value
        onFieldChange(field, value)
        onChange(value)
        when (action) {
            "previous", "next" -> {
                // Clamped at both ends: previous on field 0 stays on 0, with no epoch bump and no
                // onNavigate.
                val target = (field + if (action == "previous") -1 else 1).coerceIn(fields.indices)
                if (target != field) {
                    field = target
                    epoch += 1
                    onNavigate(field)
                }
                return Reply(metadata())
            }
            "confirm" -> {
                finished = true
                // The committed value travels out in Reply so onCommit runs in serve after the
                // lock is released.
                return Reply(cipher.seal("""{"ok":true}"""), value)
            }
        }
        return Reply(cipher.seal("""{"ok":true}"""))
    }

    private fun serve(socket: Socket) {
        // A client that stalls for more than three seconds makes a read throw, which ends the
        // request.
        socket.soTimeout = 3_000
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        try {
            val header = ByteArrayOutputStream()
            // Tracks progress through the CR LF CR LF sequence that ends the header block
            var match = 0
            // The header is capped at 8192 bytes; a longer one fails the require after the loop.
            while (header.size() < 8192) {
                val value = input.read()
                if (value < 0) return
                header.write(value)
                // Any CR restarts the match at 1, so a stray CR before CR LF CR LF still ends the
                // header.
                match = when {
                    match == 0 && value == 13 -> 1
                    match == 1 && value == 10 -> 2
                    match == 2 && value == 13 -> 3
                    match == 3 && value == 10 -> 4
                    value == 13 -> 1
                    else -> 0
                }
                if (match == 4) break
            }
            require(match == 4)
            // ISO-8859-1 maps each byte to exactly one char, so no byte is lost in decoding.
            val lines = header.toString(Charsets.ISO_8859_1.name()).split("\r\n")
            val request = lines.first().split(' ')
            require(request.size == 3)
            val method = request[0]
            val path = request[1]
            val headers = lines.drop(1).filter { it.contains(':') }.associate {
                it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
            }
            val host = "${server.inetAddress.hostAddress}:$port"
            // The Host header must equal the bound IP and port exactly, so requests that name any
            // other host are refused.
            require(headers["host"] == host)
            require(headers["origin"] == null || headers["origin"] == "http://$host")
            require(headers["transfer-encoding"] == null)
            // For an expired or closed session, any POST body is read and discarded before the 410
            // is sent.
            if (!active || clock() >= expires) {
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                if (method == "POST" && length in 1..98304) {
                    val buffer = ByteArray(minOf(4096, length))
                    var remaining = length
                    while (remaining > 0) {
                        val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                        if (read < 0) break
                        remaining -= read
                    }
                }
                serveReply(output, 410, "text/plain", "Session ended".toByteArray())
                return
            }
            if (method == "GET") {
                // The path, including any query string, must match an asset key exactly.
                val body = assets[path]
                if (body == null) serveReply(output, 404, "text/plain", ByteArray(0))
                else serveReply(output, 200, when {
                    path.endsWith(".js") -> "text/javascript; charset=utf-8"
                    else -> "text/html; charset=utf-8"
                }, body)
                return
            }
            require(method == "POST" && path in setOf("/input", "/pair", "/pair-status"))
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            require(length in 1..98304)
            val body = ByteArray(length)
            var read = 0
            while (read < length) {
                val count = input.read(body, read, length - read)
                // A read of -1 at end of stream fails the require instead of looping forever.
                require(count > 0)
                read += count
            }
            if (path != "/input") {
                // Pairing messages are limited to 4096 bytes, well below the 98304 allowed for
                // /input.
                require(length <= 4096)
                val message = JSONObject(String(body, Charsets.UTF_8))
                val response = if (path == "/pair") {
                    val ticket = pairing.request(message.getString("publicKey"))
                    onPairRequest(ticket.ticket, ticket.code)
                    JSONObject().put("ticket", ticket.ticket).put("publicKey", ticket.publicKey)
                } else {
                    val status = pairing.poll(message.getString("ticket"))
                    JSONObject().put("state", status.first).put("payload", status.second)
                }
                serveReply(output, 200, "application/json; charset=utf-8", response.toString().toByteArray(Charsets.UTF_8))
                return
            }
            // command runs under the lock; onCommit runs only after the reply has been written and
            // flushed.
            val reply = command(String(body, Charsets.UTF_8))
            serveReply(output, 200, "text/plain; charset=utf-8", reply.body.toByteArray(Charsets.UTF_8))
            reply.commit?.let(onCommit)
        } catch (_: Exception) {
            runCatching {
                serveReply(output, 400, "text/plain", "Unavailable".toByteArray())
            }
        }
    }

    private fun serveReply(output: OutputStream, code: Int, type: String, bytes: ByteArray) {
        // All codes other than 200 share the status text Unavailable.
        val statusText = if (code == 200) "OK" else "Unavailable"
        val header = "HTTP/1.1 $code $statusText\r\nContent-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n" +
            "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n" +
            "X-Content-Type-Options: nosniff\r\nContent-Security-Policy: " +
            "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
            "connect-src 'self'; frame-ancestors 'none'; base-uri 'none'\r\n\r\n"
        output.write(header.toByteArray(Charsets.US_ASCII))
        output.write(bytes)
        output.flush()
    }

    @Synchronized
    override fun close() {
        // Clearing active first makes syncField and command reject calls while shutdown goes on.
        active = false
        pairing.close()
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
        // shutdownNow interrupts worker threads; the closed sockets already make their reads fail.
        executor.shutdownNow()
        texts.indices.forEach { texts[it] = "" }
    }

    // commit is non-null only for confirm, carrying the final text to onCommit.
    private data class Reply(val body: String, val commit: String? = null)

    private companion object {
        const val SESSION_MS = 300_000L
    }
}
