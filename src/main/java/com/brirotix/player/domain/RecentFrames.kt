/*
 * Keeps, per profile, an encrypted index of up to three recently touched titles per media kind,
 * each of which can have an encrypted frame file named by a random UUID. Each public method holds
 * the object's lock, reloads the index from disk, changes it and commits it back, so no state is
 * kept in memory. A frame can be written only for a title that was touched first. Commit deletes
 * every file the new index does not name. Titles match by kind plus id or any shared alias.
 */
package com.brirotix.player.domain

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RecentFrames(
    private val root: File,
    private val encrypt: (ByteArray, String) -> ByteArray,
    private val decrypt: (ByteArray, String) -> ByteArray,
) {
    private data class Slot(
        val kind: MediaKind,
        val id: String,
        val aliases: Set<String>,
        val file: String,
        val capturedAt: Long = 0L,
        val source: String = "",
    )

    private fun folder(profile: String) = File(root, ProviderUrls.stableId(profile))
    /**
     * The purpose passed to encrypt and decrypt differs per profile and per frame file, with
     * "index" used for the index itself.
     */
    private fun purpose(profile: String, suffix: String) = "recent-frame|${ProviderUrls.stableId(profile)}|$suffix"

    /**
     * Any read, decrypt or parse failure yields an empty list. CHANNEL entries and file names not
     * shaped like a lowercase UUID are skipped, and only the first LIMIT slots of each kind are
     * kept.
     */
    private fun load(profile: String): List<Slot> = runCatching {
        val encrypted = File(folder(profile), "index.bin")
        if (!encrypted.isFile) return emptyList()
        val array = JSONArray(String(decrypt(encrypted.readBytes(), purpose(profile, "index"))))
        buildList {
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val kind = MediaKind.valueOf(o.getString("kind"))
                val file = o.getString("file")
                if (kind == MediaKind.CHANNEL || !Regex("[a-f0-9-]{36}").matches(file)) continue
                val a = o.getJSONArray("aliases")
                add(Slot(kind, o.getString("id"), (0 until a.length()).map(a::getString).toSet(), file, o.optLong("at"), o.optString("source")))
            }
        }.groupBy { it.kind }.values.flatMap { it.take(LIMIT) }
    }.getOrDefault(emptyList())

    /**
     * Writes a sibling .tmp file and renames it over the target, so a reader never sees a
     * half-written file. If the file system lacks atomic moves, it falls back to a plain replace.
     */
    private fun atomic(file: File, bytes: ByteArray) {
        file.parentFile!!.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(bytes)
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun commit(profile: String, slots: List<Slot>) {
        val array = JSONArray()
        slots.forEach {
            array.put(
                JSONObject()
                    .put("kind", it.kind.name)
                    .put("id", it.id)
                    .put("aliases", JSONArray(it.aliases.toList()))
                    .put("file", it.file)
                    .put("at", it.capturedAt)
                    .put("source", it.source),
            )
        }
        atomic(File(folder(profile), "index.bin"), encrypt(array.toString().toByteArray(), purpose(profile, "index")))
        // For slots a and b, the folder keeps only a.bin, b.bin and index.bin, so this sweep
        // deletes the frame of an evicted slot.
        val keep = slots.map { "${it.file}.bin" }.toSet() + "index.bin"
        folder(profile).listFiles()?.filterNot { it.name in keep }?.forEach { it.delete() }
    }

    private fun matches(slot: Slot, title: FrameTitle) =
        slot.kind == title.kind && (slot.id == title.id || slot.aliases.any(title.aliases::contains))

    @Synchronized
    fun touch(profile: String, title: FrameTitle) {
        if (title.kind == MediaKind.CHANNEL) return
        val old = load(profile)
        val current = old.firstOrNull { matches(it, title) }
        val slot = current?.copy(id = title.id, aliases = title.aliases) ?: Slot(title.kind, title.id, title.aliases, UUID.randomUUID().toString())
        // The new or matched slot goes first, followed by the other slots of the same kind.
        // Because of take(LIMIT), touching A on [B, C, D] yields [A, B, C] and evicts D.
        commit(profile, (listOf(slot) + old.filter { it.kind == title.kind && !matches(it, title) }).take(LIMIT) + old.filter { it.kind != title.kind })
    }

    @Synchronized
    fun write(profile: String, title: FrameTitle, bytes: ByteArray, capturedAt: Long, source: String): Boolean {
        if (bytes.isEmpty() || bytes.size > MAX_BYTES || title.kind == MediaKind.CHANNEL) return false
        val slots = load(profile)
        val slot = slots.firstOrNull { matches(it, title) } ?: return false
        // A capture older than the stored one is refused, so out-of-order writes cannot replace a
        // newer frame.
        if (capturedAt < slot.capturedAt) return false
        atomic(File(folder(profile), "${slot.file}.bin"), encrypt(bytes, purpose(profile, slot.file)))
        commit(profile, slots.map { if (it.file == slot.file) it.copy(capturedAt = capturedAt, source = source) else it })
        return true
    }

    @Synchronized
    fun read(profile: String, title: FrameTitle): ByteArray? {
        val slot = load(profile).firstOrNull { matches(it, title) } ?: return null
        val file = File(folder(profile), "${slot.file}.bin")
        // A file more than 128 bytes over MAX_BYTES (98,304) is refused without being read, and a
        // decryption failure returns null.
        if (!file.isFile || file.length() > MAX_BYTES + 128) return null
        return runCatching { decrypt(file.readBytes(), purpose(profile, slot.file)) }.getOrNull()
    }

    @Synchronized
    fun clear(profile: String) {
        folder(profile).listFiles()?.forEach { it.delete() }
        folder(profile).delete()
    }

    @Synchronized
    fun removeSource(profile: String, source: String) {
        commit(profile, load(profile).mapNotNull { slot ->
            val aliases = slot.aliases.filterNot { it.startsWith("$source|") }.toSet()
            // Aliases prefixed "source|" are removed. A slot with no aliases left is dropped, and
            // commit then sweeps its frame. A kept slot loses its frame only when that frame came
            // from this source.
            if (aliases.isEmpty()) null else slot.copy(aliases = aliases, source = if (slot.source == source) "" else slot.source).also {
                if (slot.source == source) File(folder(profile), "${slot.file}.bin").delete()
            }
        })
    }

    @Synchronized
    fun bytes(profile: String) = folder(profile).listFiles()?.sumOf(File::length) ?: 0L

    companion object {
        const val LIMIT = 3
        const val MAX_BYTES = 96 * 1024
    }
}
