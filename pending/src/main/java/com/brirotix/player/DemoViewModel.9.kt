package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var favoriteRevision = 0
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private val repo = DemoRepository(application)
    private val browse: SnapshotStateMap<MediaKind, BrowseState> = mutableStateMapOf()
    private var library: UnifiedLibrary? = null
    private var indexSerial = 0
    private var favoriteRowsProfile: String? = null
    private var favoriteRowsRevision = 0
    private var favoriteRows: List<Entry> = emptyList()
    private val watchCache = HashMap<String, Watched>()
    private var filteredCacheKey: String? = null
    private val filteredResults = mutableMapOf<String, List<Entry>>()
    // Key of the last focused control on each page.
    private val lastFocus = mutableMapOf<Page, String>()
    private val features = AppFeatures(application)

    suspend fun rebuildIndex() {
        // Each rebuild takes a new serial and copies the profile, sign-in and filter state, so a
        // slower, older rebuild can later tell that it has been superseded.
        val token = ++indexSerial; val profile = profile; val authenticated = authenticated; val adultVisible = adultVisible; val sourceFilter = sourceFilter
        val effective = sourceFilter.takeIf { id -> visibleSources.any { it.id == id } }; val sources = visibleSources.map { it.id }; val localRevision = favoriteRevision
        val favorites = repo.favoriteSnapshot(); val favoritesPerSource = visibleSources.associate { it.id to repo.favorites(it.id).toSet() }
        if (authenticated) libraryLoading = true
        // Drop a saved source filter whose source is no longer visible.
        if (sourceFilter.isNotBlank() && effective == null) { this.sourceFilter = ""; repo.setting("source-filter", "", true) }
        try {
            val unified = withContext(localLibraryDispatcher) { UnifiedLibrary(getApplication<Application>(), this@DemoViewModel, sources, profile, adultVisible, effective) }
            val projected = withContext(localLibraryDispatcher) {
                favoriteSet(unified.index.entries, favorites, favoritesPerSource)
            }
            // Drop this result if a newer rebuild started or the profile or sign-in changed while
            // the library was building.
            if (token != indexSerial || profile.id != this@DemoViewModel.profile.id || authenticated != this@DemoViewModel.authenticated) return
            // Any pending favorite work targeted the previous library, so it is cancelled before
            // the new rows are installed.
            favoriteJob?.cancel(); favoriteJob = null; favoriteRequest = null
            favoriteRows = projected; favoriteRowsLibrary = unified
            favoriteRowsProfile = profile.id; favoriteRowsRevision = localRevision
            library = unified
            index = unified.index
            watchCache.clear()
            // Keep search results that still exist in the new index, and drop those that don't.
            searchBase = searchBase.mapNotNull { old -> unified.index.byId[old.item.id] }
            filteredResults.clear(); filteredCacheKey = ""
            // The filtered-list cache keys include sourceRevision, so bumping it makes every older
            // entry miss.
            sourceRevision++
            if (this@DemoViewModel.authenticated) {
                features.refreshSports()
                val pid = features.pendingNotification
                if (pid != null) {
                    val r = features.store.reminders(this@DemoViewModel.profile.id).firstOrNull { it.id == pid }
                    if (r != null && page == Page.HOME) features.openReminder(r)
                }
            }
        } finally { if (token == indexSerial && profile.id == this@DemoViewModel.profile.id) libraryLoading = false }
    }
    // Reading stateRevision makes callers observe setting changes.
    fun setting(key: String, fallback: String): String { stateRevision; return repo.setting(key, fallback) }
    fun setSetting(key: String, value: String) {
        if (!authenticated) return
        // Non-admins cannot change these keys, and the attempt is silently ignored.
        if (!isAdmin && key in setOf("update-days", "tmdb-enabled", "hide-adult")) return
        repo.setting(key, value, true)
        if (key == "language") language = value
        if (key == "theme") { theme = value; setAppTheme(value, profile.child) }
        stateRevision++
        filteredCacheKey = ""
    }

    fun category(kind: MediaKind, value: String) {
        val snapshot = index; val owner = profile.id
        fun apply() {
            // Apply only if the profile and index are the same as when the call began; choosing
            // the current category again only records focus.
            if (owner == profile.id && snapshot === index) { if (browse[kind]?.category == value) { lastFocus[page] = "category-$kind-$value"; return }; browse[kind] = BrowseState(value); selected = null; episodeChoice = null; season = 1; lastFocus[page] = "category-$kind-$value" }
        }
        if (value == "Latest") viewModelScope.launch { withContext(localLibraryDispatcher) { snapshot.latest(kind, setting("latest-limit", "100").toIntOrNull() ?: 100) }; apply() }
        else apply()
    }

    /**
     * The sort cycles Default, A–Z, Z–A, then Default again; an unknown sort gives index -1 and
     * restarts at Default.
     */
    fun sortCatalog(kind: MediaKind) { val state = browse.getValue(kind); val options = listOf("Default", "A\u2013Z", "Z\u2013A"); val updated = options[(options.indexOf(state.sort) + 1) % options.size]
        val snapshot = index; val profileId = profile.id
        // Skip the update if the browse state changed while the rows were being built.
        viewModelScope.launch { withContext(localLibraryDispatcher) { snapshot.rows(kind, state.category, updated) }; if (profileId == profile.id && snapshot === index && browse[kind] == state) browse[kind] = state.copy(sort = updated) }
    }
    fun filtered(kind: MediaKind): List<Entry> {
        val state = browse.getValue(kind)
        val key = "$sourceRevision|$kind|${state.category}|${state.sort}|$stateRevision"
        // Reuse the list built for the same sources, browse state and settings.
        filteredResults[key]?.let { return it }
        val raw = when (state.category) {
            "Latest" -> index.latest(kind, setting("latest-limit", "100").toIntOrNull() ?: 100)
            "Favorites" -> favorites().filter { it.item.kind == kind }
            "Recent" -> recent(kind, 100)
            else -> index.rows(kind, state.category, state.sort)
        }
        // Latest, Favorites and Recent are sorted here; other categories come already sorted from
        // index.rows.
        val result = if (state.category !in setOf("Latest", "Favorites", "Recent") || state.sort == "Default") raw
            else raw.sortedWith(if (state.sort == "Z\u2013A") compareByDescending<Entry> { it.title } else compareBy<Entry> { it.title })
        // The whole cache is cleared once it holds more than 40 lists, so it never exceeds 41.
        if (filteredResults.size > 40) filteredResults.clear()
        filteredResults[key] = result
        return result
    }
}
