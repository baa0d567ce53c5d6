/*
 * Persists a programme guide as one file of deflated, encrypted blocks of up to 2,048 rows each,
 * behind an 8-byte header of magic and row count. An encrypted sidecar maps each channel to the
 * blocks, byte offsets and row counts that hold it. write builds the main file through a temporary
 * file and a rename, then writes the sidecar, which records the final file's length, modification
 * time and leading bytes. read with a channel tries the sidecar first to seek straight to that
 * channel's blocks, and any mismatch or error falls back to a full scan.
 */
package com.brirotix.player.domain

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * A single opaque encrypted guide snapshot. Programmes are stored in compressed encrypted blocks,
 * with an encrypted sidecar that indexes which blocks hold each channel.
 */
class GuideSnapshot(
    private val file: File,
    private val encrypt: (ByteArray, String) -> ByteArray,
    private val decrypt: (ByteArray, String) -> ByteArray,
) {
    fun exists(): Boolean = file.isFile
    fun write(source: String, rows: List<Programme>) {
        // The 500,000 cap is the same bound read and readChannel enforce on the stored total, so a
        // larger snapshot could never be read back.
        require(rows.size <= 500_000)
        file.parentFile!!.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        val blocks = LinkedHashMap<String, MutableList<Block>>()
        try {
            FileOutputStream(temporary).use { raw ->
                val out = DataOutputStream(BufferedOutputStream(raw))
                // The flush pushes buffered bytes to the file so raw.channel.position() reports
                // true offsets; without it the first block's offset would read as 0 instead of 8.
                out.writeInt(MAGIC); out.writeInt(rows.size); out.flush()
                rows.chunked(BLOCK).forEachIndexed { index, block ->
                    val plain = ByteArrayOutputStream()
                    // Closing the deflater stream finishes the compressed data into plain before
                    // it is taken and sealed below.
                    DataOutputStream(DeflaterOutputStream(plain)).use { dataOut ->
                        dataOut.writeInt(block.size)
                        block.forEach { programme ->
                            dataOut.writeText(programme.channelId)
                            dataOut.writeLong(programme.start.toEpochMilli())
                            // Long.MIN_VALUE marks a missing stop time, and decodeBlock maps it
                            // back to null.
                            dataOut.writeLong(programme.stop?.toEpochMilli() ?: Long.MIN_VALUE)
                            dataOut.writeText(programme.title)
                            dataOut.writeText(programme.description); dataOut.writeBoolean(programme.estimated)
                            dataOut.writeInt(programme.categories.size)
                            programme.categories.forEach { dataOut.writeText(it) }
                        }
                    }
                    // The purpose string includes the block index, so decoding must pass the same
                    // source and index that were used here.
                    val sealed = encrypt(plain.toByteArray(), purpose(source, index))
                    require(sealed.size <= MAX_BLOCK)
                    // The offset points at this block's length prefix, which is where readChannel
                    // seeks before reading the size.
                    val offset = raw.channel.position()
                    // The flush after each block keeps the next block's offset accurate.
                    out.writeInt(sealed.size); out.write(sealed); out.flush()
                    // Because blocks are visited in file order, each channel's list ends up in
                    // ascending offset order, which keeps rows in their original order when
                    // readChannel reads them.
                    block.groupingBy { it.channelId }.eachCount().forEach { (channel, count) ->
                        blocks.getOrPut(channel) { mutableListOf() }.add(Block(index, offset, count))
                    }
                }
                // Syncing before the rename means the renamed file already holds its data on disk.
                out.flush(); raw.fd.sync()
            }
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // The sidecar is written after the rename because it captures the final file's length
            // and modification time. If writing it fails, any older sidecar is deleted so lookups
            // use the full scan.
            try { writeChannels(source, rows.size, blocks) } catch (_: Exception) { channelFile.delete() }
        } finally { temporary.delete() }
    }

    private val channelFile get() = File(file.parentFile, "${file.name}.channels")
    /**
     * Takes the 13 bytes starting at offset 12, which is past the 4-byte magic, the row count and
     * the first block's size prefix. A file shorter than 21 bytes yields an empty array.
     */
    private fun fingerprint(): ByteArray = RandomAccessFile(file, "r").use { input ->
        if (input.length() < 21) byteArrayOf() else ByteArray(13).also { input.seek(12); input.readFully(it) }
    }

    private fun writeChannels(source: String, total: Int, blocks: Map<String, List<Block>>) {
        val plain = ByteArrayOutputStream()
        DataOutputStream(plain).use { out ->
            out.writeInt(SIDECAR_MAGIC); out.writeLong(file.length()); out.writeLong(file.lastModified())
            out.writeInt(total); fingerprint().let { out.writeInt(it.size); out.write(it) }
            out.writeInt(blocks.size); blocks.forEach { (channel, values) ->
                out.writeText(channel); out.writeInt(values.size); values.forEach { out.writeInt(it.index); out.writeLong(it.offset); out.writeInt(it.matches) }
            }
        }
        // Uses the same temporary-file, sync and rename sequence as the main snapshot.
        val temporary = File(channelFile.parentFile, "${channelFile.name}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(encrypt(plain.toByteArray(), "guide-channels-v1|$source")); stream.fd.sync()
            }
            try { Files.move(temporary.toPath(), channelFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            catch (_: AtomicMoveNotSupportedException) { Files.move(temporary.toPath(), channelFile.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        } finally { temporary.delete() }
    }

    /**
     * Returns null when no usable sidecar exists. It returns an empty list when the sidecar lists
     * no blocks for the channel, which skips the full scan.
     */
    private fun readChannel(source: String, channelId: String): List<Programme>? {
        // The size cap is checked before the whole sidecar is read into memory.
        if (!channelFile.isFile || channelFile.length() > MAX_INDEX) return null
        val blocks = DataInputStream(decrypt(channelFile.readBytes(), "guide-channels-v1|$source").inputStream()).use { input ->
            require(input.readInt() == SIDECAR_MAGIC && input.readLong() == file.length() && input.readLong() == file.lastModified())
            val total = input.readInt(); require(total in 0..500_000)
            val fingerprintSize = input.readInt(); require(fingerprintSize in 0..13)
            val expected = ByteArray(fingerprintSize).also(input::readFully)
            require(expected.contentEquals(fingerprint()))
            val channels = input.readInt(); require(channels in 0..500_000)
            val result = mutableListOf<Block>()
            repeat(channels) {
                // (500,000 + 2,047) / 2,048 = 245, the most blocks a maximal snapshot can have.
                val id = input.readText(); val count = input.readInt(); require(count in 1..(500_000 + BLOCK - 1) / BLOCK)
                repeat(count) {
                    val block = Block(input.readInt(), input.readLong(), input.readInt())
                    require(block.index in 0 until (500_000 + BLOCK - 1) / BLOCK)
                    // Offsets start at 8 because the header takes the first 8 bytes.
                    require(block.offset in 8 until file.length())
                    require(block.matches in 1..BLOCK)
                    if (id == channelId) result += block
                }
            }
            // Trailing bytes after the last entry make the sidecar invalid.
            require(input.read() == -1); result
        }

        val rows = mutableListOf<Programme>()
        val categories = HashMap<String, String>()
        RandomAccessFile(file, "r").use { raw ->
            require(raw.readInt() == MAGIC)
            // The stored total is skipped; the sidecar's per-block counts are checked instead.
            raw.readInt()
            blocks.forEach { block ->
                raw.seek(block.offset)
                val size = raw.readInt(); require(size in 1..MAX_BLOCK)
                val sealed = ByteArray(size).also(raw::readFully)
                val before = rows.size
                decodeBlock(source, block.index, sealed, channelId, rows, HashMap(), categories)
                // Each block must yield exactly the number of rows the sidecar recorded for this
                // channel.
                require(rows.size - before == block.matches)
            }
        }
        return rows
    }

    /** Reads the guide rows, optionally only those of one channel. */
    fun read(source: String, onlyChannelId: String? = null): List<Programme> {
        // The early return leaves read directly, and an exception or a null result continues to
        // the full scan.
        onlyChannelId?.let { channel -> try { readChannel(source, channel)?.let { return it } } catch (_: Exception) {} }
        val rows = mutableListOf<Programme>()
        // Repeated channel strings are shared so identical ids are not held once per row.
        val channelIds = HashMap<String, String>()
        val categories = HashMap<String, String>()
        DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
            require(input.readInt() == MAGIC)
            val total = input.readInt()
            require(total in 0..500_000)
            var read = 0; var index = 0
            // read counts every row in each block, kept or skipped, so the loop stops once the
            // header total is covered.
            while (read < total) {
                val size = input.readInt(); require(size in 1..MAX_BLOCK)
                val sealed = ByteArray(size).also(input::readFully)
                read += decodeBlock(source, index++, sealed, onlyChannelId, rows, channelIds, categories)
                require(read <= total)
            }
            // Bytes left after the last block are rejected.
            require(input.read() == -1)
        }
        return rows
    }

    private fun decodeBlock(
        source: String, index: Int, sealed: ByteArray, onlyChannelId: String?,
        rows: MutableList<Programme>, channelIds: MutableMap<String, String>, categories: MutableMap<String, String>,
    ): Int = decrypt(sealed, purpose(source, index)).inputStream().let(::InflaterInputStream)
        .let(::BufferedInputStream).let(::DataInputStream).use { dataIn ->
            val count = dataIn.readInt(); require(count in 1..BLOCK)
            repeat(count) {
                val channelId = dataIn.readText().let { raw ->
                    if (onlyChannelId != null) raw else channelIds.getOrPut(raw) { raw }
                }
                val start = Instant.ofEpochMilli(dataIn.readLong())
                // Reverses the Long.MIN_VALUE marker written for a missing stop time.
                val stop = dataIn.readLong().takeUnless { it == Long.MIN_VALUE }?.let(Instant::ofEpochMilli)
                val title = dataIn.readText()
                val description = dataIn.readText()
                val estimated = dataIn.readBoolean()
                // More than 256 categories on one row makes the block unreadable.
                val catCount = dataIn.readInt(); require(catCount in 0..256)
                // Rows of other channels are still read through, but not kept.
                val categoryNames = if (onlyChannelId == null || channelId == onlyChannelId) LinkedHashSet<String>() else null
                repeat(catCount) { dataIn.readText().let { category -> categoryNames?.add(categories.getOrPut(category) { category }) } }
                // When filtering, every kept row shares the onlyChannelId string instead of the
                // one just read.
                val rowChannel = onlyChannelId ?: channelId
                if (categoryNames != null) rows += Programme(rowChannel, start, stop, title, description, estimated, categoryNames)
            }
            require(dataIn.read() == -1)
            // The returned count covers all rows in the block, not only the kept ones, so it can
            // be matched against the header total.
            count
    }
    /**
     * Deleting the sidecar along with the snapshot keeps it from outliving the file it describes.
     */
    fun remove() { file.delete(); channelFile.delete() }
    companion object {
        private const val MAGIC = 0x45504731 // EPG1
        private const val SIDECAR_MAGIC = 0x47495831 // GIX1
        private const val BLOCK = 2_048
        private const val MAX_INDEX = 32 * 1024 * 1024
        /**
         * 2,048 × 4,096 = 8,388,608 bytes, the largest sealed block accepted on write or read.
         */
        private const val MAX_BLOCK = BLOCK * 4_096
    }

    private fun purpose(source: String, index: Int) =
        "guide-snapshot-v1|$source|$index"
    /**
     * matches is how many rows of one channel sit in block index, whose length prefix starts at
     * offset.
     */
    private data class Block(val index: Int, val offset: Long, val matches: Int)

    private fun DataOutputStream.writeText(value: String) {
        /**
         * Strings are length-prefixed UTF-8 capped at 262,144 bytes, and readText enforces the
         * same bound.
         */
        val bytes = value.toByteArray(Charsets.UTF_8); require(bytes.size <= 256 * 1024)
        writeInt(bytes.size); write(bytes)
    }
    private fun DataInputStream.readText(): String {
        val size = readInt(); require(size in 0..256 * 1024)
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }
}
