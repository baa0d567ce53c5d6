/*
 * Converts catalog entries to a compact binary form and reads them back. encode writes each
 * entry's fields one after another in a fixed order, with no header and no entry count, so the
 * caller must keep the count and pass it to decode. Reader.decode must read the fields in exactly
 * the order encode writes them. The private helpers store nullable strings, nullable longs and
 * string lists, and check size limits when reading. A Reader interns category and genre strings
 * and sets across all of its decode calls.
 */
package com.brirotix.player.domain

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object CompactMetadata {
    // A length of -1 marks a null string.
    private fun DataOutputStream.text(value: String?) {
        if (value == null) {
            writeInt(-1)
            return
        }
        // The length prefix counts UTF-8 bytes, not characters, so "é" is written as length 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.text(): String? {
        val length = readInt()
        if (length == -1) return null
        // Any negative length other than -1 is rejected, and lengths are capped at 1 MiB before
        // the buffer is allocated.
        require(length in 0..1_048_576)
        return ByteArray(length).also { readFully(it) }.toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.number(value: Long?) {
        // A presence flag comes first, so null costs 1 byte and a value costs 9.
        writeBoolean(value != null)
        value?.let(this::writeLong)
    }

    private fun DataInputStream.number(): Long? = if (readBoolean()) readLong() else null

    private fun DataOutputStream.strings(values: Collection<String>) {
        writeInt(values.size)
        values.forEach { text(it) }
    }

    private fun DataInputStream.strings(): List<String> {
        val count = readInt()
        require(count in 0..10_000)
        if (count == 0) return emptyList()
        // Lists can't hold null elements, so a -1 length here throws.
        return ArrayList<String>(count).apply { repeat(count) { add(checkNotNull(text()) { "Null list element" }) } }
    }

    fun encode(rows: List<Entry>): ByteArray = ByteArrayOutputStream().let { bytes ->
        DataOutputStream(bytes).use { out ->
            rows.forEach { entry ->
                with(out) {
                    text(entry.item.id)
                    text(entry.item.title)
                    strings(entry.item.categories)
                    text(entry.item.originalTitle)
                    strings(entry.item.aliases)
                    // Int fields are widened to Long here and narrowed back with toInt on decode.
                    number(entry.item.number?.toLong())
                    writeBoolean(entry.item.hidden)
                    number(entry.year?.toLong())
                    writeBoolean(entry.rating != null)
                    entry.rating?.let(this::writeDouble)
                    writeBoolean(entry.hasEpg)
                    text(entry.image)
                    text(entry.locator)
                    text(entry.providerId)
                    text(entry.epgId)
                    number(entry.durationMs)
                    writeBoolean(entry.adult)
                    number(entry.addedAt)
                    // firstSeen has no presence flag and is always written as 8 bytes.
                    writeLong(entry.firstSeen)
                    number(entry.tmdbId?.toLong())
                    strings(entry.genres)
                }
            }
        }
        // use has already closed the stream, which flushes it, so every written byte is present
        // here.
        bytes.toByteArray()
    }

    class Reader {
        /**
         * Both caches live as long as this Reader and keep growing across decode calls.
         */
        private val words = HashMap<String, String>()
        private val sets = HashMap<Set<String>, Set<String>>()

        // Interns strings and sets so repeated values share one instance.
        private fun set(values: List<String>): Set<String> {
            if (values.isEmpty()) return emptySet()
            // Duplicates are dropped and first-seen order is kept, so ["a","b","a"] becomes {a,b}.
            val unique = values.mapTo(linkedSetOf()) { words.getOrPut(it) { it } }
            return sets.getOrPut(unique) { unique }
        }

        /**
         * Kotlin evaluates the constructor arguments left to right, so their order below matches
         * the write order in encode.
         */
        fun decode(bytes: ByteArray, count: Int, source: String, kind: MediaKind): List<Entry> =
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                List(count) {
                    val id = checkNotNull(input.text()) { "Missing ID" }
                    val title = checkNotNull(input.text()) { "Missing title" }
                    val categories = set(input.strings())
                    Entry(
                        CatalogItem(source, kind, id, title, categories, input.text(), input.strings(), input.number()?.toInt(), input.readBoolean()),
                        input.number()?.toInt(),
                        if (input.readBoolean()) input.readDouble() else null,
                        "",
                        hasEpg = input.readBoolean(),
                        image = input.text(),
                        locator = input.text(),
                        providerId = input.text(),
                        epgId = input.text(),
                        durationMs = input.number(),
                        adult = input.readBoolean(),
                        addedAt = input.number(),
                        firstSeen = input.readLong(),
                        tmdbId = input.number()?.toInt(),
                        genres = set(input.strings())
                    )
                }.also {
                    // Leftover bytes mean count didn't match the encoded data, and the decode
                    // fails.
                    require(input.read() == -1)
                }
            }
    }
}
