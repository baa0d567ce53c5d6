/*
 * Writes an input stream into a cache file as encrypted blocks, then replays it as a plain stream.
 * copyFrom must finish before open works. It writes a magic number, then length-prefixed blocks
 * sealed by the vault under a purpose naming the token, source, kind and block index, then a zero
 * length. The companion's active set keeps cleanup from deleting files of live instances, and
 * close deletes the file and unregisters it.
 */
package com.brirotix.player

import android.content.Context
import com.brirotix.player.domain.MediaKind
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class CatalogDownload(
    context: Context,
    private val vault: SecretVault,
    val source: String,
    val kind: MediaKind,
) : Closeable {
    /**
     * The token makes both the file name and every block purpose unique to this instance. Its
     * 36-character UUID form matches the owned pattern.
     */
    private val token = UUID.randomUUID().toString()
    val file = File(context.cacheDir, "catalog-download-$token.bin")
    private var complete = false
    var bytes = 0L
        private set

    init {
        // Once registered, the file is skipped by cleanup until close removes it.
        active.add(file.absolutePath)
    }

    // Layout: magic, then length-prefixed sealed blocks, ended by a zero length.
    fun copyFrom(
        input: InputStream,
        check: () -> Unit = {},
        progress: (Long) -> Unit = {},
    ) {
        // This resolves to the standard library check, not the check parameter, because it takes
        // an argument. A second copy throws IllegalStateException.
        check(!complete)
        val buffer = ByteArray(STREAM_BLOCK)
        var used: Int
        var block = 0
        file.outputStream().use { raw ->
            DataOutputStream(raw.buffered()).use { out ->
                out.writeInt(MAGIC)
                while (true) {
                    // The callback runs before each block and after each read, so a callback that
                    // throws stops the copy midway.
                    check()
                    used = 0
                    // Short reads are accumulated until the buffer is full or the input ends.
                    // Every block except the last holds exactly STREAM_BLOCK bytes.
                    while (used < buffer.size) {
                        val read = input.read(buffer, used, buffer.size - used)
                        if (read < 0) break
                        if (read > 0) used += read
                        check()
                    }
                    // No empty block is written, so empty input produces only the magic number and
                    // END.
                    if (used == 0) break
                    val data = if (used == buffer.size) buffer else buffer.copyOf(used)
                    // Blocks are counted from 1 here, but purposes use zero-based indices to match
                    // open's block++ starting at 0.
                    val write = ++block
                    val sealed = vault.encryptBytes(data, purpose(write - 1))
                    out.writeInt(sealed.size)
                    out.write(sealed)
                    bytes += used
                    progress(bytes)
                }
                out.writeInt(END)
                out.flush()
                // Syncing forces the bytes to disk before complete is set.
                raw.fd.sync()
            }
        }
        // This is reached only if no exception occurred, so a failed copy leaves open unusable.
        complete = true
    }

    fun open(): InputStream {
        check(complete)
        val input = DataInputStream(file.inputStream().buffered())
        require(input.readInt() == MAGIC)
        return object : InputStream() {
            var block = 0
            var buffer = ByteArray(0)
            var at = 0
            var end = false

            private fun ready(): Boolean {
                if (at < buffer.size) return true
                if (end) return false
                val size = input.readInt()
                if (size == END) {
                    // Any byte after the terminator fails the read.
                    require(input.read() == -1)
                    end = true
                    return false
                }
                // The length is bounded before allocating, so a corrupt size cannot request a huge
                // array.
                require(size in MIN_BLOCK..MAX_BLOCK)
                val sealed = ByteArray(size)
                input.readFully(sealed)
                buffer = vault.decryptBytes(sealed, purpose(block++))
                at = 0
                // copyFrom never seals empty data, so an empty block means the file is corrupt.
                require(buffer.isNotEmpty())
                return true
            }
            // Masking turns a negative byte into 0..255, so -1 only ever means end of stream; for
            // example, byte -1 becomes 255.
            override fun read(): Int = if (ready()) buffer[at++].toInt() and 255 else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                if (!ready()) return -1
                // Reads stop at the end of the current block, so callers can get short counts at
                // block boundaries.
                val n = minOf(len, buffer.size - at)
                buffer.copyInto(b, off, at, at + n)
                at += n
                return n
            }
            override fun close() { input.close(); buffer = ByteArray(0) }
        }
    }

    override fun close() {
        file.delete()
        active.remove(file.absolutePath)
    }

    private fun purpose(block: Int): String =
        "catalog-download-v1|$token|$source|$kind|$block"

    companion object {
        private const val MAGIC = 0x43445031
        private const val END = 0
        private const val MIN_BLOCK = 30
        /**
         * 1 shl 18 is 262144 bytes.
         */
        private const val STREAM_BLOCK = 1 shl 18
        private const val MAX_BLOCK = STREAM_BLOCK + 64
        private val active = ConcurrentHashMap.newKeySet<String>()
        private val owned = Regex("catalog-download-[0-9a-f-]{36}\\.bin")
        /**
         * Deletes only files matching the download name pattern that are not registered as active
         * in this process.
         */
        fun cleanup(context: Context) {
            context.cacheDir.listFiles().orEmpty()
                .filter { it.isFile && owned.matches(it.name) && it.absolutePath !in active }
                .forEach(File::delete)
        }
    }
}
