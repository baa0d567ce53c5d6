/*
 * Runs filter preparation for a list of entry ids on catalogSaveDispatcher, handing itself, kind,
 * language and a suspend progress callback to runFilterPreparation.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import kotlinx.coroutines.withContext

class TmdbFilterPreparation(internal val cache: ProviderCache, internal val tmdb: TmdbService) {
    data class Progress(val checked: Int = 0, val ready: Int = 0, val missing: Int = 0, val errors: Int = 0, val total: Int = 0, val finished: Boolean = false, val requests: Int = 0)

    suspend fun run(ids: List<String>, kind: MediaKind?, language: String, onProgress: suspend (Progress) -> Unit) {
        withContext(catalogSaveDispatcher) { runFilterPreparation(kind, ids, language, this@TmdbFilterPreparation, onProgress) }
    }

    companion object {
        const val PAGE_SIZE = 16
        /**
         * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
         */
        const val RETRY_AFTER = 7L * 24 * 60 * 60 * 1000L
        /**
         * An entry is complete only with a known year and at least one genre.
         */
        fun complete(e: Entry) = CatalogFilters.year(e) != null && CatalogFilters.genres(e).isNotEmpty()
        /**
         * Joins kind, normalized title, year and tmdbId with '|' before stableId; a null year or
         * tmdbId becomes the text "null".
         */
        fun identity(e: Entry) = ProviderUrls.stableId("${e.item.kind}|${CatalogSearch.normalize(e.item.title)}|${CatalogFilters.year(e)}|${e.tmdbId}")
    }
}
