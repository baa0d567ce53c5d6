package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.SourceType
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repo: DemoRepository
    private lateinit var browse: SnapshotStateMap<MediaKind, BrowseState>
    private lateinit var features: AppFeatures
    val lastFocus: MutableMap<Page, String> = mutableMapOf()
    private var editingSource: String? = null
    private var ready = false
    private var wizardId: String? = null
    private var networkJob: Job? = null
    private val progressSummaries = HashMap<String, ProgressSummaryValue>()
    fun progress(entry: Entry): PlaybackProgress? {
        // This bare read is kept only so callers observing state are tied to revision changes; the
        // value is read again below.
        stateRevision
        val resolvedEntry = resolved(entry)
        if (resolvedEntry.item.kind != MediaKind.SERIES) return savedProgress(resolvedEntry)
        // Series progress summaries are cached per entry, state revision and profile.
        val key = detailKey(resolvedEntry)
        progressSummaries[key]?.takeIf {
            // Cache hits need the very same entry instance (identity, not equality), the current
            // stateRevision and the active profile, so an equal but re-resolved entry recomputes.
            it.e === resolvedEntry && it.revision == stateRevision && it.owner == profile.id
        }?.let { return it.value }
        // The last-watched episode wins; otherwise the episode whose progress record has the
        // largest second value is used, and null if none has progress.
        val value = repo.lastEpisode(resolvedEntry)?.let { repo.progress(it, resolvedEntry.item.sourceId) }
            ?: resolvedEntry.episodes.mapNotNull { progressRecord(resolvedEntry, it) }.maxByOrNull { it.second }?.first
        // Once the map holds more than 32 summaries it is emptied whole before inserting, so it
        // never exceeds 33.
        if (progressSummaries.size > 32) progressSummaries.clear()
        progressSummaries[key] = ProgressSummaryValue(resolvedEntry, stateRevision, profile.id, value)
        return value
    }
    fun editText(title: String, value: String = "", secret: Boolean = false, numeric: Boolean = false, limit: Int = 120, onSubmit: (String) -> Unit) { edit = EditRequest(title, value, secret, numeric, limit, onSubmit = onSubmit, ret = lastFocus[page]) }
    private var searchKind: MediaKind? = null
    private var searchScope: String? = null
    private var searchIndex = 0
    private var searchOrigin: Page? = null
    private var searchJob: Job? = null
    fun requestSearch() {
        if (!authenticated) return
        openSearch(when (page) {
            Page.MOVIES -> MediaKind.MOVIE
            Page.SERIES -> MediaKind.SERIES
            Page.LIVE -> MediaKind.CHANNEL
            else -> null
        })
    }
    fun openSearch(kind: MediaKind?) { val current = kind?.let { browse.getValue(it).category }
        edit = EditRequest(tr("Buscar", "Search")+" · "+(kind?.let { categoryLabel(current ?: "All", it) } ?: tr("Toda la lista", "All content")), searchQuery, search = true, onSubmit = { performSearch(kind, current, it) }) }
    fun performSearch(kind: MediaKind?, scope: String?, query: String) {
        if (!authenticated) return
        if (libraryLoading || (!ready && index.all.isEmpty())) { status = tr("Espera a que termine de abrir la biblioteca.", "Wait for the library to finish opening."); return }
        // Every selected source needs a ready catalog before searching.
        val source = sourceFilter
        // A blank source filter means every visible source must have a ready catalog.
        if (visibleSources.any { (source.isBlank() || it.id == source) && it.id !in repo.remote.cache.catalogReady }) {
            status = tr("Espera a que termine de abrir la biblioteca.", "Wait for the library to finish opening.")
            return
        }
        features.searchConfirmed(kind, scope, query)
        // The previous search job is cancelled so a slower earlier search cannot overwrite these
        // results.
        searchJob?.cancel(); searchKind = kind; searchScope = scope; searchQuery = query.trim(); searchGroup = null; searchType = kind; selected = null
        // The origin is recorded only when entering from another page, so repeated searches keep
        // the first page to return to.
        if (page != Page.SEARCH) { searchOrigin = page; navigate(Page.SEARCH) }
        lastFocus.remove(Page.SEARCH)
        searchIndex = 0; searching = true
        val snapshot = index
        // Null means no scope restriction; "Latest" and "Recent" also give null when kind is null.
        val scoped = when (scope) {
            "Latest" -> kind?.let { snapshot.latest(it, setting("latest-limit", "100").toIntOrNull() ?: 100).map { entry -> entry.item.id }.toSet() }
            "Recent" -> kind?.let { recent(it, 100).map { entry -> entry.item.id }.toSet() }
            "Favorites" -> favorites().map { it.item.id }.toSet()
            else -> null
        }
        searchJob = viewModelScope.launch {
            // The finally block clears searching even when the job is cancelled by a newer search.
            try {
                val rows = withContext(Dispatchers.Default) { searchRows(query, snapshot, kind, scope, scoped) }
                searchBase = rows
                searchCounts = withContext(Dispatchers.Default) { searchCountsOf(rows) }
                lastFocus[Page.SEARCH] = "search-total"; focusNonce++
            } finally { searching = false }
        }
    }
    /**
     * A null or "All" group matches every result.
     */
    fun searchResults(): List<Entry> = searchBase.filter { (searchType == null || it.item.kind == searchType) && (searchGroup == null || searchGroup == "All" || searchGroup in it.item.categories) }
    fun selectSearchGroup(group: String?) { searchGroup = group; selected = null; episodeChoice = null; searchIndex = 0; searchResults().firstOrNull()?.let { pick(it); lastFocus[Page.SEARCH] = "result-${it.item.id}"; focusNonce++ } }
    fun selectSearchType(kind: MediaKind?) { searchType = kind; searchGroup = null; selected = null; episodeChoice = null; searchIndex = 0; lastFocus[Page.SEARCH] = if (kind == null) "search-total" else "search-cat-all"; focusNonce++ }
    fun globalSearch() { searchKind = null; searchType = null; searchScope = null; searchQuery = ""; searchBase = emptyList(); searchCounts = emptyMap(); searchGroup = null; navigate(Page.SEARCH) }
    /**
     * New sources get a random id and start at type choice (step 0); edits skip to step 1.
     */
    fun openWizard(id: String? = null) { if (!isAdmin) return; networkJob?.cancel(); editingSource = id; wizardId = id ?: "source-${UUID.randomUUID()}"; val source = id?.let { repo.remote.config(it) }
        wizardName = source?.name.orEmpty()
        wizardType = if (source?.type == SourceType.M3U) "Lista M3U" else "Xtream Codes"
        wizardServer = source?.server.orEmpty(); wizardUser = source?.username.orEmpty(); wizardPassword = source?.password.orEmpty()
        wizardStep = if (id == null) 0 else 1
        navigate(Page.WIZARD); lastFocus[Page.WIZARD] = if (wizardStep == 0) "wizard-xtream" else "wizard-name"; focusNonce++ }
    fun chooseSourceType(type: String) { wizardType = type; wizardStep = 1; lastFocus[Page.WIZARD] = "wizard-name"; focusNonce++ }
}
