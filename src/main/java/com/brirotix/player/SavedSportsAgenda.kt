/*
 * Caches a prepared sports agenda per owner and source as an encrypted, gzip-compressed binary
 * file, and reloads it only while it still matches the current inputs. key turns the family
 * profile, the adults flag and the state of each source's catalog and stored guide into one stable
 * id. write stores that id in the file header, and read rejects any file whose header differs. On
 * load, stored channel and event references are resolved again against the current library and
 * cache, so entries that have gone or left the source are dropped. Writing also prunes the files
 * of departed owners and older agendas of the same owner.
 */
package com.brirotix.player

import android.content.Context
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.Sport
import com.brirotix.player.domain.SportEvent
import com.brirotix.player.domain.UnifiedLibrary
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * read and write swallow every failure, so callers get either null or a skipped save, never an
 * exception from them.
 */
internal class SavedSportsAgenda(
    private val context: Context,
    private val vault: SecretVault,
    private val cache: ProviderCache
) {
    /**
     * This lives under the app cache directory, which the system may clear at any time; read then
     * just returns null.
     */
    private val directory = File(context.cacheDir, "sports_agenda_v1")

    /**
     * Both parts go through ProviderUrls.stableId, and the pruning in write depends on the owner
     * part plus a dash being the file name prefix.
     */
    private fun file(owner: String, source: String): File =
        File(directory, "${ProviderUrls.stableId(owner)}-${ProviderUrls.stableId(source)}.bin")

    /**
     * The same string is passed to both encryptBytes and decryptBytes, tying each file to its
     * owner and source pair.
     */
    private fun purpose(owner: String, source: String): String =
        "sports-agenda|$owner|$source"

    fun touch(owner: String, source: String) {
        CacheRetention.touch(file(owner, source))
    }

    /**
     * Every list and map is sorted before serialising, so equal settings give identical JSON text
     * and thus the same id whatever the input order.
     */
    fun key(
        profile: FamilyProfile,
        adults: Boolean,
        sources: List<String>
    ): String {
        val profileJson = JSONObject()
            .put("schema", 1)
            .put("child", profile.child)
            .put("admin", profile.admin)
            .put("adults", adults)
            .put(
                "allowed",
                profile.allowedSources?.let { JSONArray(it.sorted()) } ?: JSONObject.NULL
            )
            .put("categories", JSONArray(profile.blockedCategories.sorted()))
            .put("items", JSONArray(profile.blockedItems.sorted()))
        profileJson.put(
            "access",
            JSONObject().also { access ->
                profile.categoryAccess.toSortedMap().forEach { (source, categories) ->
                    access.put(source, JSONArray(categories.sorted()))
                }
            }
        )
        // Each source adds its catalog revision, or -1 when none is resident, plus a fingerprint
        // of its guide file. A catalog or guide change therefore changes the key and invalidates
        // saved agendas.
        profileJson.put(
            "sources",
            JSONArray().also { values ->
                sources.sorted().forEach { source ->
                    val guide = File(
                        context.filesDir,
                        "guide_v2/${ProviderUrls.stableId(source)}.bin"
                    )
                    // The first bytes of the stored guide stand in for its revision.
                    val head = if (guide.isFile) {
                        guide.inputStream().use { input ->
                            val bytes = ByteArray(64)
                            // read returns -1 on an empty file, and coerceAtLeast(0) turns that
                            // into an empty copy instead of a negative size. A missing guide gives
                            // an empty head and length 0.
                            val count = input.read(bytes)
                            Base64.getEncoder().encodeToString(
                                bytes.copyOf(count.coerceAtLeast(0))
                            )
                        }
                    } else {
                        ""
                    }
                    values.put(
                        JSONObject()
                            .put("id", source)
                            .put("catalog", cache.residentRevision(source, cache.catalogs[source].orEmpty()) ?: -1L)
                            .put("guide", head)
                            .put("bytes", guide.length())
                    )
                }
            }
        )
        // write stores this id in the header, and read compares it verbatim.
        return ProviderUrls.stableId(profileJson.toString())
    }

    /**
     * Each string is written as a four-byte length followed by its UTF-8 bytes, capped at
     * 1,048,576 bytes. The reading side enforces the same cap before allocating.
     */
    private fun DataOutputStream.text(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 1_048_576)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.text(): String {
        val size = readInt()
        require(size in 0..1_048_576)
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }

    /**
     * This bounds every list length read from disk, so a corrupt count fails at once instead of
     * building a huge list.
     */
    private fun DataInputStream.count(): Int =
        readInt().also { require(it in 0..200_000) }

    fun read(
        owner: String,
        source: String,
        key: String,
        library: UnifiedLibrary,
        now: Instant = Instant.now()
    ): PreparedSports? = runCatching {
        val saved = file(owner, source)
        // Files over 32 MiB are skipped before they are read into memory.
        if (!saved.isFile || saved.length() > 32L * 1_048_576L) return@runCatching null
        val payload = vault.decryptBytes(saved.readBytes(), purpose(owner, source))
        DataInputStream(GZIPInputStream(ByteArrayInputStream(payload))).use { input ->
            // Header: format version, cache key, write time (up to five minutes in the future is tolerated).
            require(input.readInt() == 1)
            require(input.text() == key)
            require(input.readLong() <= now.plusSeconds(300).toEpochMilli())
            val channels = linkedMapOf<Sport?, List<Entry>>()
            val channelCount = input.count()
            // There is at most one list per Sport value plus one for the "ALL" marker.
            require(channelCount <= Sport.entries.size + 1)
            repeat(channelCount) {
                val sportName = input.text()
                // "ALL" becomes the null key. Any other unknown name makes valueOf throw, and the
                // whole read returns null.
                val sport = sportName.takeUnless { raw -> raw == "ALL" }?.let(Sport::valueOf)
                val ids = List(input.count()) { input.text() }
                // A stored id is kept only if the library still has that group and one of its
                // members comes from this source; otherwise it is dropped.
                channels[sport] = ids.mapNotNull { id ->
                    library.groups[id]
                        ?.takeIf { group -> group.members.any { it.item.sourceId == source } }
                        ?.entry
                }
            }
            val events = buildList {
                repeat(input.count()) {
                    val id = input.text()
                    val sport = Sport.valueOf(input.text())
                    val title = input.text()
                    val start = Instant.ofEpochMilli(input.readLong())
                    val stop = if (input.readBoolean()) {
                        Instant.ofEpochMilli(input.readLong())
                    } else {
                        null
                    }
                    val description = input.text()
                    val refs = List(input.count()) {
                        val sourceId = input.text()
                        val entryId = input.text()
                        // A reference survives only if it belongs to this source, the cache still
                        // has it, and its library group still holds a member with the same item
                        // key. Failed references become null and are filtered out next.
                        cache.find(sourceId, entryId)?.takeIf {
                            sourceId == source &&
                                library.group(it)?.members?.any { member ->
                                    ProfileRules.itemKey(member) ==
                                        ProfileRules.itemKey(it)
                                } == true
                        }
                    }
                    // For example, an event starting at 10:00 with no stop is kept when read at
                    // 21:00, since 22:00 is later, but dropped at 23:00. Events whose references
                    // have all vanished are dropped as well.
                    val entries = refs.filterNotNull()
                    // Events without a stop time are kept for twelve hours after their start.
                    if (entries.isNotEmpty() && (stop ?: start.plusSeconds(12 * 3_600L)) > now) {
                        add(SportEvent(id, sport, title, start, stop, description, entries))
                    }
                }
            }
            // Bytes left after the last event mean the layout does not match, so the file is
            // rejected.
            require(input.read() == -1)
            // This is reached only after a complete parse, so a rejected file is never touched.
            CacheRetention.touch(saved)
            PreparedSports(channels, events)
        }
    }.getOrNull()

    fun write(
        owner: String,
        source: String,
        key: String,
        value: PreparedSports,
        owners: Set<String>
    ) {
        // Fields are written in exactly the order read consumes them. Changing one side without
        // the other, or without changing the leading version 1, makes existing files fail to
        // parse.
        runCatching {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(GZIPOutputStream(bytes)).use { output ->
                output.writeInt(1)
                output.text(key)
                output.writeLong(System.currentTimeMillis())
                output.writeInt(value.channels.size)
                value.channels.forEach { (sport, entries) ->
                    output.text(sport?.name ?: "ALL")
                    output.writeInt(entries.size)
                    entries.forEach { output.text(it.item.id) }
                }
                output.writeInt(value.events.size)
                value.events.forEach { event ->
                    output.text(event.id)
                    output.text(event.sport.name)
                    output.text(event.title)
                    output.writeLong(event.start.toEpochMilli())
                    output.writeBoolean(event.stop != null)
                    event.stop?.let { output.writeLong(it.toEpochMilli()) }
                    output.text(event.description)
                    output.writeInt(event.channels.size)
                    event.channels.forEach { reference ->
                        output.text(reference.item.sourceId)
                        output.text(reference.item.id)
                    }
                }
            }
            val payload = bytes.toByteArray()
            // The cap applies to the compressed plaintext, while read checks the encrypted file
            // size against the same 32 MiB.
            require(payload.size <= 32 * 1_048_576)
            directory.mkdirs()
            val target = file(owner, source)
            // The target is replaced only after the encrypted bytes are fully in the temp file, so
            // an interrupted write leaves the previous agenda in place. The ".new" suffix keeps
            // the pruning below from matching the temp file.
            val temp = File(directory, "${target.name}.new")
            temp.writeBytes(vault.encryptBytes(payload, purpose(owner, source)))
            Files.move(
                temp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            // Drop agendas of owners that are gone, then keep only the three newest of this owner.
            val active = owners.map { "${ProviderUrls.stableId(it)}-" }.toSet()
            // owners must contain owner itself, or the file just written is deleted here as well.
            directory.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".bin") && active.none(it.name::startsWith) }
                ?.forEach(File::delete)
            // With four files for this owner, the one with the oldest lastModified is deleted and
            // three remain.
            directory.listFiles()
                ?.filter {
                    it.isFile &&
                        it.name.startsWith("${ProviderUrls.stableId(owner)}-") &&
                        it.name.endsWith(".bin")
                }
                ?.sortedByDescending(File::lastModified)
                ?.drop(3)
                ?.forEach(File::delete)
        }
    }
}
