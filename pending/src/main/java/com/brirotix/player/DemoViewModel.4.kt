package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = DemoRepository(application)
    private val features = AppFeatures(repo)
    var library = UnifiedLibrary.EMPTY
        private set
    private var favoriteRows: List<Entry> = emptyList()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private val detailErrors = mutableStateMapOf<String, String>()
    private var detailsJob: Job? = null
    var networkJob: Job? = null
    private var searchJob: Job? = null
    private var indexWarmup: Job? = null
    private var sourceSelectionPending = false
    private val backStack = mutableListOf<Page>()
    private val browse = mutableStateMapOf<MediaKind, BrowseState>()
    private val browseVisited = mutableSetOf<MediaKind>()
    var busyMessage by mutableStateOf("")
    var wizardStep by mutableIntStateOf(0)
    var wizardType by mutableStateOf("xtream")
    var wizardName by mutableStateOf("")
    var wizardServer by mutableStateOf("")
    var wizardUser by mutableStateOf("")
    var wizardPassword by mutableStateOf("")
    var tmdbKeyInput by mutableStateOf("")
    var tmdbConfigured by mutableStateOf(false)
    var editingSource: String? = null
    var detailBusy by mutableStateOf<String?>(null)
    var index by mutableStateOf(CatalogIndex(emptyList()))
        private set
    val catalog: List<Entry> get() = index.all
    var sourceFilter by mutableStateOf("")
        internal set
    var sourcePicker by mutableStateOf(false)
    private val watchCache = HashMap<String, Watched>()
    private val filteredResults = HashMap<String, List<Entry>>()
    private val lastFocus = mutableMapOf<Page, String>()

    val sourceLabel: String
        get() = when {
            visibleSources.isEmpty() -> tr("Ninguna lista seleccionada", "No sources selected")
            visibleSources.size != permittedSources.size ->
                if (visibleSources.size == 1) visibleSources.first().name
                else "${visibleSources.size} " + tr("listas seleccionadas", "selected sources")
            else -> tr("Todas mis listas", "All my sources")
        }

    // Internal presentation helpers.

    internal fun detailKey(e: Entry): String {
        return ProfileRules.itemKey(e)
    }

    fun detailError(e: Entry) = detailErrors[detailKey(resolved(e))]

    fun detailLoading(e: Entry) = detailBusy == detailKey(resolved(e))

    fun providers(e: Entry): List<Entry> = library.group(e)?.members.orEmpty()

    fun sourceName(e: Entry) = visibleSources.firstOrNull { it.id == e.item.sourceId }?.name.orEmpty()

    fun selectedProvider(e: Entry): Entry {
        val group = library.group(e) ?: return e
        val current = repo.preferred(group)
        // Falls back to the first member when the stored preference matches none, so the group
        // must not be empty.
        return group.members.firstOrNull { detailKey(it) == current } ?: group.members.first()
    }

    fun selectProvider(groupEntry: Entry, member: Entry, play: Boolean = false) {
        val group = library.group(groupEntry) ?: return
        // Members outside this group or not playable are ignored, leaving the preference
        // unchanged.
        if (group.members.none { detailKey(it) == detailKey(member) } || !canPlay(member)) return
        detailsJob?.cancel()
        repo.prefer(group, member)
        stateRevision++
        season = 1
        episodeChoice = null
        if (play) {
            playEntry(member)
            // On the live page, a channel started here moves focus to the preview.
            if (member.item.kind == MediaKind.CHANNEL && page == Page.LIVE) {
                lastFocus[page] = "live-preview"
                focusNonce++
            }
        } else {
            ensureDetails(groupEntry)
        }
    }

    fun changePlaybackProvider(member: Entry) {
        val current = session ?: return
        val group = library.group(current.entry) ?: return
        if (!canPlay(member) || group.members.none { detailKey(it) == detailKey(member) }) return
        // Picking the provider that is already playing only closes the panel, with no progress
        // save and no restart.
        if (detailKey(member) == detailKey(current.entry)) {
            closePanel()
            return
        }
        // Progress is saved before the preference changes, while the session still points at the
        // old provider.
        saveProgress()
        repo.prefer(group, member)
        stateRevision++
        if (member.item.kind == MediaKind.SERIES) {
            stopSession()
            // Old player and series pages are dropped so that back navigation does not return to
            // the stopped session.
            backStack.removeAll { it == Page.PLAYER || it == Page.SERIES }
            page = Page.SERIES
            selected = group.entry
            browse[MediaKind.SERIES] = BrowseState("All", focus = group.entry.item.id)
            lastFocus[page] = "series-play"
            focusNonce++
            ensureDetails(group.entry)
            status = tr("Selecciona el episodio de esta lista.", "Select an episode from this source.")
        } else {
            playEntry(member)
        }
    }

    fun importedTotal(kind: MediaKind): Int {
        // Read so that the total is recomputed when the sources change.
        sourceRevision
        // A source with no saved count for this kind adds 0.
        return visibleSources.sumOf { repo.remote.cache.savedCounts(it.id)[kind] ?: 0 }
    }

    fun selectVisibleSources(ids: Set<String>?) {
        if (!authenticated) return
        val allowed = permittedSources.map { it.id }
        if (!SourceSelection.accepts(allowed, ids)) {
            status = tr(
                "Puedes combinar hasta 3 listas. Desmarca una antes de elegir otra.",
                "You can combine up to 3 sources. Deselect one before choosing another.",
            )
            return
        }
        // Null means all permitted sources; a repeated request for all sources is a no-op.
        if (ids == null && selectedSources == null) return
        // Ids outside the permitted list are dropped, so permitted {a, b} and ids {b, c} give {b}.
        val next = ids?.intersect(allowed.toSet()) ?: allowed.toSet()
        // An unchanged selection skips the costly reload.
        if (next == selectedSources) return
        selectedSources = next
        repo.setSourceSelection(next)
        sourceSelectionPending = true
        // On the lists page the selection stays pending until applied later.
        if (page != Page.LISTS) applySourceSelection()
    }

    private fun applySourceSelection() {
        if (!sourceSelectionPending) return
        // The flag is cleared first, so a second call before loading finishes does nothing.
        sourceSelectionPending = false
        indexWarmup?.cancel()
        favoriteJob?.cancel()
        favoriteJob = null
        favoriteRequest = null
        // Stop playback whose source is no longer visible.
        if (session?.entry?.item?.sourceId !in visibleSources.map { it.id }) stopSession()
        detailsJob?.cancel()
        searchJob?.cancel()
        sourceFilter = ""
        repo.setting("source-filter", "", true)
        selected = null
        episodeChoice = null
        searchBase = emptyList()
        browseVisited.clear()
        // Each known kind gets a fresh default state, and the keys are kept.
        browse.keys.toList().forEach { browse[it] = BrowseState() }
        // Very large catalogs are dropped from memory before reloading.
        if (index.all.size >= 50_000) {
            library = UnifiedLibrary.EMPTY
            index = CatalogIndex(emptyList())
            filteredResults.clear()
            watchCache.clear()
            favoriteRowsLibrary = null
            favoriteRows = emptyList()
        }
        features.setEvents(emptyList())
        features.setSportsChannels(emptyMap())
        loadLibrary()
        // Guides are reloaded only on pages that show them.
        if (page in listOf(Page.LIVE, Page.SPORTS, Page.GUIDE)) loadSavedGuides()
    }

    fun toggleVisibleSource(id: String) {
        if (permittedSources.none { it.id == id }) return
        val next = visibleSources.map { it.id }.toMutableSet()
        // The set gains the id if it was missing and loses it if it was present.
        if (!next.add(id)) next.remove(id)
        selectVisibleSources(next)
    }

    fun filterSource(id: String) {
        // A blank id shows all sources.
        selectVisibleSources(if (id.isBlank()) null else setOf(id))
    }

    fun ensureVisibleSource(id: String) {
        if (visibleSources.any { it.id == id }) return
        // The enlarged set still passes the combination limit, so this can fail with the status
        // message.
        if (permittedSources.any { it.id == id }) selectVisibleSources(visibleSources.map { it.id }.toSet() + id)
    }
}
