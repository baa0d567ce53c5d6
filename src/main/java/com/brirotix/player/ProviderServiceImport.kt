/*
 * Imports a provider's catalog, either from a flat M3U playlist or from an Xtream account,
 * reporting status text through onProgress and running entry counts through onCount. The M3U path
 * downloads and parses one list and yields channels only. The Xtream path checks the account
 * first. It then fetches category names and the stream list for each requested kind, in enum
 * order. A kind that fails becomes a warning while the other kinds continue, but cancellation is
 * always rethrown.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.ImportResult
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaylistParser
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.SourceType
import com.brirotix.player.domain.XtreamParser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

import kotlin.coroutines.coroutineContext

suspend fun importCatalog(
    config: ConnectionConfig,
    kinds: Set<MediaKind>,
    onProgress: suspend (String) -> Unit,
    onCount: (MediaKind, Int) -> Unit
): ImportResult {
    // Both URLs are validated before any network request is made.
    ProviderUrls.validate(config.server)
    if (config.epgUrl.isNotBlank()) ProviderUrls.validate(config.epgUrl)
    if (config.type == SourceType.M3U) {
        // An M3U request without CHANNEL fails here with IllegalArgumentException.
        require(MediaKind.CHANNEL in kinds) { "Una lista M3U plana solo ofrece canales. Usa Xtream para películas y series." }
        onProgress("Descargando lista M3U…")
        val m = SafeNetwork.read(config, config.server) { PlaylistParser.parse(it.reader(), config.id, config.server) }
        onCount(MediaKind.CHANNEL, m.entries.size)
        // The configured EPG URL wins, then the playlist's own; if both are blank the result
        // carries null.
        return ImportResult(m.entries, epgUrl = config.epgUrl.ifBlank { m.epgUrl.orEmpty() }.ifBlank { null }, warnings = listOf("M3U se importa como TV; no se inventan películas ni temporadas."))
    }
    require(config.type == SourceType.XTREAM && config.username.isNotBlank() && config.password.isNotBlank()) { "Faltan usuario o contraseña Xtream." }
    onProgress("Comprobando cuenta…")
    // The account reply is capped at 2 MiB.
    val account = XtreamParser.account(SafeNetwork.text(config, ProviderUrls.api(config), 2L * 1024L * 1024L))
    val all = ArrayList<Entry>()
    val ready = LinkedHashSet<MediaKind>()
    val order = LinkedHashMap<MediaKind, List<String>>()
    val warnings = ArrayList<String>()
    // Filtering the enum entries keeps kinds in declaration order, whatever order the set has.
    for (kind in MediaKind.entries.filter { it in kinds }) {
        coroutineContext.ensureActive()
        val pref = when (kind) { MediaKind.CHANNEL -> "live"; MediaKind.MOVIE -> "vod"; MediaKind.SERIES -> "series" }
        val label = when (kind) { MediaKind.CHANNEL -> "TV"; MediaKind.MOVIE -> "películas"; MediaKind.SERIES -> "series" }
        onProgress("Importando $label…")
        try {
            var categories = emptyMap<String, String>()
            // Two attempts at most, with a short pause after the first failure.
            repeat(2) { index ->
                if (categories.isEmpty()) {
                    try {
                        categories = XtreamParser.categories(SafeNetwork.text(config, ProviderUrls.api(config, action = "get_${pref}_categories"), 8L * 1024L * 1024L))
                    } catch (e: Exception) {
                        // Other errors leave categories empty, so the second pass retries.
                        if (e is CancellationException) throw e
                    }
                    // Only the first failed attempt pauses, so there is at most one 250 ms delay.
                    if (categories.isEmpty() && index == 0) delay(250L)
                }
            }
            // The stream list is still fetched with no names.
            if (categories.isEmpty()) warnings += "${kind.name}: No se recibieron nombres de categorías. Se conservan los anteriores o se muestran sus identificadores; vuelve a actualizar esta lista."
            val action = if (kind == MediaKind.SERIES) "get_series" else "get_${pref}_streams"
            val imported = SafeNetwork.read(config, ProviderUrls.api(config, action = action), 64L * 1024L * 1024L) {
                XtreamParser.catalog(it.reader(), config, kind, categories) { count -> onCount(kind, count) }
            }
            all += imported
            // Category names are deduplicated and kept in the map's iteration order.
            order[kind] = categories.values.distinct()
            ready += kind
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            warnings += "${kind.name}: ${SafeNetwork.message(e)} Se conserva el catálogo anterior de este módulo."
        }
    }
    // Throws if every kind failed, even though the account check succeeded.
    require(ready.isNotEmpty()) { "La cuenta respondió, pero no se pudo importar ningún módulo compatible." }
    // Without a configured EPG URL, one is derived from the connection config.
    return ImportResult(all, account, epgUrl = config.epgUrl.ifBlank { ProviderUrls.epg(config) }, warnings = warnings, completedKinds = ready, categoryOrder = order)
}
