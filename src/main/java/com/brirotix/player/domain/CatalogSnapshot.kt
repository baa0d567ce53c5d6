/*
 * Stores catalog entries in one file as sealed, gzip-compressed blocks grouped by media kind, and
 * loads them back with strict checks. write splits each kind into chunks, interleaves the chunks
 * by index across kinds, seals each chunk under a context naming source, generation, kind and
 * index, and then syncs a temporary file and moves it over the target. read must get the same
 * source and generation, because it rebuilds those contexts for open. It checks every header count
 * and limit, and it can hand out an early partial list through onFirst. counts and
 * needsCompactUpgrade read only the header.
 */
package com.brirotix.player.domain

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * For each block, seal and open receive the same context string, so read only succeeds if open
 * reverses seal under that context.
 */
class CatalogSnapshot(
    private val file: File,
    private val seal: (ByteArray, String) -> ByteArray,
    private val open: (ByteArray, String) -> ByteArray,
) {
    fun write(source: String, generation: Long, entries: List<Entry>, metadataOnly: Boolean = false) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.new")
        // The outer list is indexed by kind ordinal. For example, 600 entries of one kind in text
        // mode become chunks of 256, 256 and 88 at indices 0 to 2, while compact mode keeps them
        // in one chunk.
        val blocks = MediaKind.entries.map { kind -> entries.filter { it.item.kind == kind }.chunked(if (metadataOnly) 2048 else 256) }
        try {
            FileOutputStream(temporary).use { output ->
                DataOutputStream(BufferedOutputStream(output)).let { stream ->
                    // Header: magic, generation, per-kind entry counts, total block count
                    stream.writeInt(if (metadataOnly) MetadataMagic else MAGIC)
                    stream.writeLong(generation)
                    MediaKind.entries.forEach { stream.writeInt(entries.count { entry -> entry.item.kind == it }) }
                    stream.writeInt(blocks.sumOf { block -> block.size })
                    // Writes index 0 of every kind before any index 1, so read can reach each
                    // non-empty kind early. A kind with no chunk at this index is skipped by
                    // return@forEach.
                    for (index in 0 until (blocks.maxOfOrNull(List<*>::size) ?: 0)) MediaKind.entries.forEach { kind ->
                        val block = blocks[kind.ordinal].getOrNull(index) ?: return@forEach
                        // Text mode puts one encoded entry per line, and read splits the block
                        // back into lines.
                        val rawBytes = if (metadataOnly) CompactMetadata.encode(block) else block.joinToString("\n") { EntryCodec.encode(it) }.toByteArray()
                        val raw = ByteArrayOutputStream().also { bytes -> GZIPOutputStream(bytes).use { it.write(rawBytes) } }
                        val sealed = seal(raw.toByteArray(), "snapshot|${source}|${generation}|${kind.name}|${index}")
                        stream.writeInt(kind.ordinal)
                        stream.writeInt(index)
                        stream.writeInt(block.size)
                        stream.writeInt(sealed.size)
                        stream.write(sealed)
                    }
                    stream.flush()
                    // Forces the bytes to disk before the rename, so the target is not replaced by
                    // data that has not yet been written.
                    output.fd.sync()
                }
            }
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move when the filesystem rejects an atomic one.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally { if (temporary.exists()) temporary.delete() }
    }

    fun read(source: String, generation: Long, onFirst: (List<Entry>) -> Unit = {}): List<Entry> =
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { stream ->
            val version = stream.readInt()
            // The two older magics take the text path. A generation mismatch rejects the whole
            // file.
            require(version in setOf(MAGIC, Version2, MetadataMagic) && stream.readLong() == generation) { "Instantánea de otra revisión." }
            val compact = version == MetadataMagic
            val reader = CompactMetadata.Reader()
            val expected = MediaKind.entries.map { stream.readInt().also { count -> require(count in 0..1_000_000) } }
            require(expected.sum() <= 1_000_000)
            val blockCount = stream.readInt().also { require(it in 0..12_000) }
            val entries = ArrayList<Entry>(expected.sum())
            val seen = mutableSetOf<MediaKind>()
            var delivered = false
            repeat(blockCount) {
                val kind = MediaKind.entries[stream.readInt()]
                val index = stream.readInt()
                val count = stream.readInt()
                val length = stream.readInt()
                // These bounds match write's chunk sizes, and each block must hold at least one
                // entry.
                require(index in 0..4_000 && count in 1..(if (compact) 2048 else 256) && length in 1..(64 shl 20))
                val bytes = ByteArray(length).also(stream::readFully)
                val raw = open(bytes, "snapshot|$source|$generation|${kind.name}|$index")
                val block = if (compact) GZIPInputStream(raw.inputStream()).use { it.readBytes() }.let { reader.decode(it, count, source, kind) }
                else GZIPInputStream(raw.inputStream()).bufferedReader().useLines { lines -> lines.map(EntryCodec::decode).toList() }
                // Rejects blocks that were moved between kinds or sources, even if they unseal.
                require(block.size == count && block.all { it.item.sourceId == source && it.item.kind == kind })
                entries += block; seen += kind
                // Fires once every kind with a nonzero count has given a block. For counts 300, 0
                // and 5, this happens after kind 0 index 0 and kind 2 index 0, with 261 entries.
                if (!delivered && seen.size == expected.count { it > 0 }) { onFirst(entries.toList()); delivered = true }
            }
            // Trailing bytes are an error. If all counts are zero, onFirst still runs once with an
            // empty list.
            require(stream.read() == -1 && entries.size == expected.sum()); if (!delivered) onFirst(entries.toList()); entries
        }

    fun exists() = file.isFile
    fun counts(): Map<MediaKind, Int> = DataInputStream(BufferedInputStream(FileInputStream(file))).use { stream ->
        require(stream.readInt() in setOf(MAGIC, Version2, MetadataMagic)); stream.readLong()
        MediaKind.entries.associateWith { stream.readInt().also { count -> require(count in 0..1_000_000) } }
    }
    /**
     * True when the file exists but was not written in compact mode.
     */
    fun needsCompactUpgrade() = file.isFile && DataInputStream(file.inputStream()).use { it.readInt() != MetadataMagic }
    fun remove() { file.delete() }

    private companion object {
        const val MAGIC = 1397772338
        const val Version2 = 1397772339
        const val MetadataMagic = 1397772340
    }
}
