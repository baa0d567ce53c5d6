/*
 * Reads an M3U playlist line by line into channel entries plus an optional guide URL. Each #EXTINF
 * line is held until the next non-comment line, which becomes the stream URL resolved against
 * baseUrl. The info line's attributes supply the title, category, logo and guide id. Entries are
 * keyed by an id built from that identity and the group, so a repeated channel keeps its first
 * occurrence. Parsing fails on an overlong line, a URL before the header, too many entries, or no
 * entries.
 */
package com.brirotix.player.domain

import java.io.Reader
import java.net.URI

object PlaylistParser {
    /**
     * Captures key=value pairs whose value is double-quoted, single-quoted or bare, so quoted
     * values may contain spaces.
     */
    private val attributes = Regex("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s]+))")
    private fun attrs(line: String) = attributes.findAll(line).associate {
        // The first non-empty value group wins, so an empty quoted value gives an empty string.
        it.groupValues[1].lowercase() to it.groupValues.drop(2).firstOrNull { value -> value.isNotEmpty() }.orEmpty()
    }
    fun parse(reader: Reader, sourceId: String, baseUrl: String, maxEntries: Int = 100_000): M3uResult {
        var sawHeader = false
        var pendingInfo: String? = null
        var guide: String? = null
        val entries = linkedMapOf<String, Entry>()
        reader.buffered().useLines { lines -> lines.forEach { raw ->
            require(raw.length <= 64_000) { "La lista contiene una línea demasiado larga." }
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXTM3U", true) -> { sawHeader = true; attrs(line).also { guide = it["x-tvg-url"] ?: it["url-tvg"] } }
                line.startsWith("#EXTINF:", true) -> pendingInfo = line
                !line.startsWith("#") -> {
                    require(sawHeader) { "La respuesta no es una lista M3U (#EXTM3U)." }
                    // A URL line with no preceding #EXTINF is skipped.
                    val info = pendingInfo ?: return@forEach
                    pendingInfo = null
                    // An unresolvable or invalid link drops the entry, and its info line is
                    // already consumed.
                    val url = resolveUrl(baseUrl, line) ?: return@forEach
                    val a = attrs(info)
                    val comma = titleSeparator(info)
                    // For #EXTINF:-1 tvg-name="A,B",News the comma inside the quotes is skipped,
                    // giving the title News.
                    val titleText = info.substring((comma + 1).coerceAtLeast(0)).trim().takeIf { comma >= 0 && it.isNotBlank() }
                    val title = titleText ?: a["tvg-name"].orEmpty().ifBlank { null } ?: "Canal ${entries.size + 1}"
                    val epg = a["tvg-id"].orEmpty().ifBlank { null }
                    val identity = if (epg != null) "epg:$epg|$title" else "title:$title"
                    val category = a["group-title"].orEmpty().ifBlank { "Sin categoría" }
                    // This uses the raw group-title, so a present but blank group gives a
                    // different id than a missing one.
                    val id = "m3u-${ProviderUrls.stableId("$identity|${a["group-title"] ?: "Sin categoría"}")}"
                    val logo = a["tvg-logo"].orEmpty().ifBlank { null }?.let { resolveUrl(baseUrl, it) }
                    val item = CatalogItem(sourceId, MediaKind.CHANNEL, id, title, setOf(category), aliases = listOfNotNull(a["tvg-name"]), number = entries.size + 1)
                    entries.putIfAbsent(id, Entry(item, null, null, "", hasEpg = epg != null, image = logo, locator = url, epgId = epg, detailsLoaded = true))
                    require(entries.size <= maxEntries) { "La lista supera el límite de $maxEntries entradas." }
                }
            }
        } }
        require(sawHeader && entries.isNotEmpty()) { "No se encontraron canales reproducibles HTTP/HTTPS en la lista." }
        // Only the first comma-separated guide URL is kept and resolved.
        return M3uResult(entries.values.toList(), guide?.split(',')?.firstOrNull()?.trim()?.takeIf(String::isNotEmpty)?.let { resolveUrl(baseUrl, it) })
    }
    private fun resolveUrl(baseUrl: String, link: String): String? = runCatching { URI(baseUrl).resolve(link).toString().also(ProviderUrls::validate) }.getOrNull()

    /**
     * Returns the index of the first comma outside quotes, or -1.
     */
    private fun titleSeparator(line: String): Int {
        var quote: Char? = null
        for ((index, char) in line.withIndex()) when {
            char == quote -> quote = null
            quote == null && (char == '"' || char == '\'') -> quote = char
            quote == null && char == ',' -> return index
        }
        return -1
    }
}
