/*
 * Saves and restores a grouping of catalog entries into content groups, one file per set of source
 * ids. write stores a version number, a SHA-256 fingerprint of the sources and, for each group,
 * its id and members as source index plus item id. It deflates and encrypts that data, then moves
 * it into place through a temporary file. read reverses these steps and rebuilds a UnifiedLibrary
 * only if the fingerprint matches and every visible entry appears exactly once. Both methods call
 * check periodically, and any failure in read other than cancellation returns null.
 */
package com.brirotix.player.domain

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

class GroupingPlans @JvmOverloads constructor(
    private val directory: File,
    private val encrypt: (ByteArray, String) -> ByteArray,
    private val decrypt: (ByteArray, String) -> ByteArray,
    private val lookup: ((String, String) -> Entry?)? = null,
    private val revision: ((String, List<Entry>) -> Long?)? = null,
) {
    /**
     * The name depends only on the sorted source ids, so map order does not change it and changed
     * entries reuse the same file; the fingerprint is what rejects stale content.
     */
    private fun file(sources: Map<String, List<Entry>>) = File(
        directory,
        "${ProviderUrls.stableId(sources.keys.sorted().joinToString("|"))}.plan",
    )

    private fun fingerprint(sources: Map<String, List<Entry>>): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val scratch = ByteArray(4)
        // Each value is hashed with a 4-byte big-endian length prefix so boundaries stay unambiguous.
        fun add(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // Writes the byte length big-endian: a 300-byte value gives the prefix 0, 0, 1, 44.
            for (shift in 0 until 4) scratch[shift] = (bytes.size ushr (24 - shift * 8)).toByte()
            digest.update(scratch)
            digest.update(bytes)
        }
        add("grouping-2")
        val revisions = revision?.let { provider ->
            sources.map { (sourceId, entries) -> provider(sourceId, entries) }
        }
        // When every source reports a revision, those stand in for hashing each entry.
        if (revisions?.all { it != null } == true) {
            add("catalog-revisions-1")
            sources.entries.forEachIndexed { index, (sourceId, entries) ->
                add(sourceId)
                add(revisions[index].toString())
                add(entries.size.toString())
            }
            return digest.digest()
        }
        for ((sourceId, entries) in sources) {
            add(sourceId)
            for (entry in entries) {
                val item = entry.item
                add(item.kind.name)
                add(item.id)
                add(item.title)
                add(entry.epgId ?: "")
                add(entry.year.toString())
                add(entry.tmdbId.toString())
                add(entry.adult.toString())
                add(item.hidden.toString())
                item.categories.forEach(::add)
                // These markers close each list, so moving a string from the categories to the
                // aliases changes the hash.
                add("/categories")
                item.aliases.forEach(::add)
                add("/aliases")
            }
        }
        return digest.digest()
    }

    fun read(
        sources: Map<String, List<Entry>>,
        check: () -> Unit = {},
    ): UnifiedLibrary? = runCatching {
        // A missing plan returns null quietly; all later checks signal failure by throwing.
        val file = file(sources).takeIf(File::isFile) ?: return@runCatching null
        require(file.length() <= MAX_PLAN_BYTES)
        val expected = fingerprint(sources)
        val flattened = sources.values.flatten()
        val sourceIds = sources.keys.toList()
        // Without lookup, members resolve through per-source maps by item id; associateBy keeps
        // the last entry when ids repeat.
        val indexes = if (lookup == null) sources.mapValues { (_, entries) -> entries.associateBy { it.item.id } }
        else null
        val groups = linkedMapOf<String, ContentGroup>()
        // The set compares by identity, so a member listed twice fails seen.add even when an equal
        // but distinct entry exists.
        val seen = Collections.newSetFromMap(IdentityHashMap<Entry, Boolean>())
        DataInputStream(BufferedInputStream(InflaterInputStream(ByteArrayInputStream(decrypt(file.readBytes(), "grouping-plan-v1"))), 64 * 1024)).use { input ->
            require(input.readInt() == 2)
            val plannedFingerprint = ByteArray(32).also(input::readFully)
            require(plannedFingerprint.contentEquals(expected))
            val count = input.readInt()
            // Every group has at least one distinct entry, so the group count cannot exceed the
            // total number of entries.
            require(count in 0..flattened.size)
            repeat(count) { groupIndex ->
                if (groupIndex % 512 == 0) check()
                val id = input.readUTF()
                require(id.startsWith("group-") && id.length < 64)
                val memberCount = input.readInt()
                require(memberCount in 1..flattened.size)
                val members = ArrayList<Entry>(memberCount)
                repeat(memberCount) {
                    val sourceIndex = input.readInt()
                    require(sourceIndex in sourceIds.indices)
                    val itemId = input.readUTF()
                    val entry = lookup?.invoke(sourceIds[sourceIndex], itemId)
                        ?: indexes?.get(sourceIds[sourceIndex])?.get(itemId)
                        ?: error("Missing recipe member")
                    require(!entry.item.hidden && seen.add(entry))
                    members += entry
                }
                // A repeated group id makes put return the earlier group, which rejects the plan.
                require(groups.put(id, UnifiedLibrary.assemble(id, members)) == null)
            }
            // The plan must cover every visible entry exactly once and have no trailing data.
            require(seen.size == flattened.count { !it.item.hidden } && input.read() == -1)
            UnifiedLibrary.fromGroups(groups)
        }
    }.getOrElse { if (it is CancellationException) throw it; null }

    fun write(
        sources: Map<String, List<Entry>>,
        library: UnifiedLibrary,
        check: () -> Unit = {},
    ) {
        directory.mkdirs()
        val destination = file(sources)
        val temporary = File(directory, destination.name + ".tmp")
        // Source indexes follow map iteration order. The fingerprint hashes sources in that same
        // order, so a reordered map makes read reject the plan rather than resolve the wrong
        // source.
        val sourceIndexes = sources.keys.mapIndexed { index, id -> id to index }.toMap()
        val compressed = ByteArrayOutputStream()
        val deflater = Deflater(Deflater.BEST_SPEED)
        try {
            check()
            DataOutputStream(BufferedOutputStream(DeflaterOutputStream(compressed, deflater), 64 * 1024)).use { output ->
                output.writeInt(2)
                output.write(fingerprint(sources))
                output.writeInt(library.groups.size)
                library.groups.values.forEachIndexed { index, group ->
                    if (index % 512 == 0) check()
                    // read accepts only ids that start with "group-" and are shorter than 64
                    // characters.
                    output.writeUTF(group.entry.item.id)
                    output.writeInt(group.members.size)
                    group.members.forEach { member ->
                        output.writeInt(requireNotNull(sourceIndexes[member.item.sourceId]))
                        output.writeUTF(member.item.id)
                    }
                }
            }
        } finally {
            // Releases the deflater's native buffers even when check aborts the write.
            deflater.end()
        }
        try {
            temporary.outputStream().use {
                it.write(encrypt(compressed.toByteArray(), "grouping-plan-v1"))
                // Syncing before the rename ensures the file that appears under the final name
                // already holds its full content on disk.
                it.fd.sync()
            }
            check()
            // If the rename fails, for example because the destination exists, the old plan is
            // deleted and the rename is tried once more.
            if (!temporary.renameTo(destination)) {
                destination.delete()
                require(temporary.renameTo(destination))
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failure.
            temporary.delete()
        }
        // Keep only the eight most recently modified plans.
        directory.listFiles { file -> file.extension == "plan" }
            ?.sortedByDescending(File::lastModified)
            ?.drop(8)
            ?.forEach(File::delete)
    }

    private companion object {
        /**
         * 64 shl 20 is 67,108,864 bytes, or 64 MiB.
         */
        const val MAX_PLAN_BYTES = 64L shl 20
    }
}
