package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

class DemoViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = DemoRepository(app)
    private val features = AppFeatures(repo)
    private val lastFocus = mutableMapOf<Page, String>()
    private var favoriteRevision = 0
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRowsProfile: String? = null
    private var favoriteRows: List<Entry> = emptyList()
    private var searchIndex = 0
    fun focusFirstCatalog(kind: MediaKind) {
        val items = filtered(kind)
        val current = session?.takeIf { !it.preview && it.entry.item.kind == kind }
            ?.let { library.group(it.entry)?.entry }
        val selectedId = browse[kind]?.selected
        // Precedence: the id saved for this kind's browse state, then the active non-preview
        // session's group entry if it is listed, then the first item.
        val first = items.firstOrNull { it.item.id == selectedId }
            ?: current?.takeIf { p -> items.any { it.item.id == p.item.id } }
            ?: items.firstOrNull() ?: return
        val index = items.indexOfFirst { it.item.id == first.item.id }.coerceAtLeast(0)
        browse[kind] = browse.getValue(kind).copy(index = index)
        pick(first, index)
        lastFocus[page] = "entry-${first.item.id}"
        focusNonce++
    }

    fun focusFirstSearch(favorites: Boolean = false) {
        val items = if (favorites) favorites().filter { favoriteKind == null || it.item.kind == favoriteKind } else searchResults()
        val first = items.firstOrNull() ?: return
        searchIndex = 0
        pick(first)
        lastFocus[page] = "result-${first.item.id}"
        focusNonce++
    }

    fun current(kind: MediaKind, items: List<Entry>): Entry? {
        val saved = selected
        if (saved != null && saved.item.kind == kind) {
            val index = browse[kind]?.index ?: 0
            val focused = items.getOrNull(index)
            // A saved selection stays valid anywhere in the list, not only at the stored index.
            if (focused?.item?.id == saved.item.id || items.any { it.item.id == saved.item.id }) return saved
        }
        return items.firstOrNull()
    }

    /** Details for the entry's selected provider, from loaded details or the remote cache. */
    fun resolved(entry: Entry): Entry {
        // A unified entry resolves through its selected provider.
        val source = if (entry.item.sourceId == "@unified") selectedProvider(entry) else entry
        return details[detailKey(source)] ?: repo.remote.cache.resolved(source)
    }

    fun pick(entry: Entry, index: Int = 0, loadDetails: Boolean = true) {
        // Without a details load, any running job is cancelled and the serial advanced before the
        // selection changes.
        if (!loadDetails) {
            detailsJob?.cancel()
            detailSerial++
            detailBusy = null
        }
        if (selected?.item?.id == entry.item.id) {
            // Same item again: keep season and episode choice, only load details if still missing.
            if (loadDetails && detailBusy == null && !resolved(entry).detailsLoaded) ensureDetails(entry)
            return
        }
        selected = entry
        episodeChoice = null
        // Browse state for the kind changes only while its own page is shown.
        if (page == kindPage(entry.item.kind)) browse[entry.item.kind] = browse.getValue(entry.item.kind).copy(selected = entry.item.id, index = index)
        // Defaults to the first episode's season, or 1 when there are no episodes.
        season = resolved(entry).episodes.firstOrNull()?.season ?: 1
        if (loadDetails) ensureDetails(entry)
    }

    fun isFavorite(entry: Entry): Boolean {
        stateRevision
        val group = library.group(entry) ?: return false
        repo.favoriteOverride(group)?.let { return it }
        return group.stateMembers.any { repo.favorites(it.item.sourceId).contains(it.item.id) }
    }

    fun toggleFavorite(entry: Entry) {
        if (!canPlay(entry)) return
        val group = library.group(entry) ?: return
        val value = !isFavorite(entry)
        repo.setFavorite(group, value)
        favoriteRevision++
        // Update the cached favorites rows in place instead of rebuilding them.
        if (favoriteRowsLibrary === library && favoriteRowsProfile == profile.id) {
            favoriteRows = if (value) {
                // Adding twice leaves a single row.
                if (favoriteRows.any { it.item.id == group.entry.item.id }) favoriteRows else favoriteRows + group.entry
            } else favoriteRows.filterNot { it.item.id == group.entry.item.id }
        }
        refreshFavorites()
        stateRevision++
        status = if (page == Page.FILTER) "" else if (value) tr("Agregado a favoritos", "Added to favorites") else tr("Quitado de favoritos", "Removed from favorites")
        // The shown list may have gained or lost this entry, so the remembered focus is dropped.
        if (page == Page.FAVORITES || (page == kindPage(entry.item.kind) && browse[entry.item.kind]?.category == "Favorites")) {
            lastFocus.remove(page)
            focusNonce++
        }
    }

    fun recent(kind: MediaKind, limit: Int = 3): List<Entry> {
        // These reads discard their values; they only take part as reads of the revision counters.
        stateRevision
        sourceRevision
        profileRevision
        val seen = mutableSetOf<String>()
        // Entries from every visible source are merged, newest recent time first, with ties kept
        // in each source's own list order. Deduplication runs after sorting, so a logical item
        // listed by two providers keeps only its newest position, and the limit applies after
        // adult and kind filtering.
        return visibleSources.flatMap { source ->
            repo.recents(source.id).withIndex().mapNotNull { (rank, id) ->
                repo.remote.cache.find(source.id, id)?.let(library::group)?.entry
                    ?.let { (Triple(it, repo.recentTime(source.id, id), rank)) }
            }
        }.sortedWith(compareByDescending<Triple<Entry, Long, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
            .filter { it.item.kind == kind && !CatalogIndex.isAdult(it) && seen.add(it.item.id) }
            .take(limit)
    }

    private fun progressRecord(e: Entry, ep: Episode? = null, duration: Long? = ep?.durationMs ?: e.durationMs): Pair<PlaybackProgress, Long>? {
        // Manual entries get a fixed synthetic record with time 0.
        if (features.isManual(e, ep)) return PlaybackProgress(ep?.durationMs ?: e.durationMs ?: 0L, ep?.durationMs ?: e.durationMs ?: 0L, true) to 0L
        // A record stored under this entry's own id is used even if a mirror has a newer time.
        repo.progress(ep?.id ?: e.item.id, e.item.sourceId)?.let {
            return it to repo.progressTime(ep?.id ?: e.item.id, e.item.sourceId)
        }
        // With no record under this entry's own id, other members of the same group are tried.
        // Only records that pass the episode and duration checks count, and the newest by time
        // wins.
        val duplicates = library.group(e)?.stateMembers.orEmpty()
            .asSequence()
            .filterNot { detailKey(it) == detailKey(e) }
            .map(::resolved)
            .mapNotNull { provider ->
                val mirror = ep?.let { target ->
                    // Automatic resume is allowed only for the exact same episode, never for a
                    // generic first/matching numeric slot with a different provider title.
                    provider.episodes.firstOrNull { other ->
                        other.season == target.season &&
                            other.number == target.number &&
                            CatalogSearch.normalize(other.title) == CatalogSearch.normalize(target.title) &&
                            !Regex("(?i)^(episodio|episode|e) ?[0-9]+$").matches(target.title)
                    } ?: return@mapNotNull null
                }
                val record = repo.progress(mirror?.id ?: provider.item.id, provider.item.sourceId)
                    ?: return@mapNotNull null
                // Every provider-specific vote above is still accepted only when both durations pass
                // the shared compatibility rule against the current logical item.
                if (UnifiedLibrary.compatibleProgress(e, provider, duration, record.durationMs)) {
                    record to repo.progressTime(mirror?.id ?: provider.item.id, provider.item.sourceId)
                } else null
            }
        return duplicates.maxByOrNull { it.second }
    }

    private fun savedProgress(e: Entry, ep: Episode? = null): PlaybackProgress? = progressRecord(e, ep)?.first

    fun episodeProgress(e: Entry, ep: Episode): PlaybackProgress? { stateRevision; return savedProgress(e, ep) }

    private val browse: SnapshotStateMap<MediaKind, BrowseState> = mutableStateMapOf()
    private var library: UnifiedLibrary = UnifiedLibrary(emptyList())

    private val details: SnapshotStateMap<String, Entry> = mutableStateMapOf()
    private var detailsJob: Job? = null
    private var detailSerial = 0

}
