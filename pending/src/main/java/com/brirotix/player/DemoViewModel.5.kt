package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FrameTitle
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.WatchPhase
import com.brirotix.player.domain.WatchStates
import com.brirotix.player.domain.WatchStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = DemoRepository(application)
    private val details: SnapshotStateMap<String, Entry> = mutableStateMapOf()
    private lateinit var library: UnifiedLibrary
    // Last computed favourite rows and the library, profile and revision they were built for.
    private var favoriteRows: List<Entry>? = null
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRowsProfile: String? = null
    private var favoriteRowsRevision = -1
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var favoriteJob: Job? = null
    private var favoriteRevision = 0
    private val watchCache = HashMap<String, Watched>()
    private val features: AppFeatures

    fun selectTitle(e: Entry) { features.searchOpened(e); pick(e) }

    private fun refreshFavorites() {
        val source = library
        val owner = profile.id
        val attempt = favoriteRevision
        val request = Triple(source, owner, attempt)
        // Skip when an identical library, profile and revision build is still running, so repeated
        // reads during recomposition don't restart it.
        if (favoriteRequest == request && favoriteJob?.isActive == true) return
        favoriteJob?.cancel()
        favoriteRequest = request
        // Overrides and provider favourites are read here on the calling thread; only the row
        // building runs on Dispatchers.Default.
        val overrides = repo.favoriteSnapshot()
        val providers = visibleSources.associate { it.id to repo.favorites(it.id).toSet() }
        favoriteJob = viewModelScope.launch {
            val rows = withContext(Dispatchers.Default) {
                buildFavoriteRows(source, overrides, providers)
            }
            // Drop the result if the library, profile or favourite revision changed while it was
            // being built, so a stale build never overwrites newer rows.
            if (library !== source || profile.id != owner || favoriteRevision != attempt) return@launch
            favoriteRows = rows
            favoriteRowsLibrary = source
            favoriteRowsProfile = owner
            favoriteRowsRevision = attempt
            // Bumping the revision makes readers of stateRevision, favorites() included, read
            // again and pick up the new rows.
            stateRevision += 1
        }
    }

    fun favorites(): List<Entry>? {
        // Read so callers observe state revision changes.
        stateRevision
        // A revision-only change triggers a rebuild but still returns the previous rows; a library
        // or profile change returns an empty list until the new rows arrive.
        if (favoriteRowsLibrary !== library || favoriteRowsProfile != profile.id ||
            favoriteRowsRevision != favoriteRevision) refreshFavorites()
        return if (favoriteRowsLibrary === library && favoriteRowsProfile == profile.id)
            favoriteRows else emptyList()
    }

    fun posterEntry(e: Entry): Entry {
        // Only unified entries are resolved; when the resolved entry has no image, the first
        // provider entry with one is used, else the resolved entry as is.
        if (e.item.sourceId != "@unified") return e
        val resolved = resolved(e)
        if (!resolved.image.isNullOrBlank()) return resolved
        return providers(e).firstOrNull { !it.image.isNullOrBlank() } ?: resolved
    }

    fun frameTitle(entry: Entry): FrameTitle? {
        // Channels never get a frame title.
        if (entry.item.kind == MediaKind.CHANNEL) return null
        val group = library.group(entry) ?: return null
        return FrameTitle(
            entry.item.kind, group.entry.item.id,
            group.stateMembers.map(ProfileRules::itemKey).toSet(),
        )
    }

    // Cached per resolved entry, state revision and profile.
    fun watchStatus(entry: Entry): WatchStatus {
        val resolved = resolved(entry)
        val key = detailKey(resolved)
        // A cache hit needs the very same resolved instance, not just an equal key, plus the
        // current state revision and profile.
        watchCache[key]?.takeIf {
            it.entry === resolved && it.revision == stateRevision && it.profile == profile.id
        }?.let { return it.status }
        val status = if (resolved.item.kind == MediaKind.SERIES) {
            val marks = resolved.episodes.map { episodeProgress(resolved, it) }
            // A series counts as recently watched if any of its state members is in its own
            // source's recents.
            WatchStates.series(marks, library.group(entry)?.stateMembers?.any { it.item.id in repo.recents(it.item.sourceId) } == true)
        } else WatchStates.movie(progress(entry))
        // The whole cache is dropped once it passes 256 entries, which keeps its size bounded
        // without per-entry eviction.
        if (watchCache.size > 256) watchCache.clear()
        val normalized = features.movieStatus(entry, status)
        watchCache[key] = Watched(resolved, stateRevision, profile.id, normalized)
        return normalized
    }

    fun watchLabel(status: WatchStatus): String {
        val base = tr(
            when (status.phase) {
            WatchPhase.PENDING -> "Pendiente"
            WatchPhase.IN_PROGRESS -> "En curso"
            WatchPhase.COMPLETE -> "Finalizada"
            WatchPhase.UP_TO_DATE -> "Al día"
            },
            when (status.phase) {
                WatchPhase.PENDING -> "Not started"
                WatchPhase.IN_PROGRESS -> "In progress"
                WatchPhase.COMPLETE -> "Completed"
                WatchPhase.UP_TO_DATE -> "Up to date"
            },
        )
        return base +
            (status.takeIf { it.phase != WatchPhase.PENDING }?.percent?.let { " · $it%" } ?: "") +
            (if (status.total > 0) " · ${status.watched}/${status.total} ${tr("ep.", "eps.")}" else "")
    }

    fun featureRef(e: Entry) = library.group(e)?.let {
        TitleRef(
            it.entry.item.id, it.entry.item.kind, it.entry.item.title,
            it.stateMembers.map(ProfileRules::itemKey).toSet(),
        )
    }
    /**
     * Falls back to alias keys through memberGroups; the match must have the same kind and be
     * playable.
     */
    fun featureEntry(ref: TitleRef) = (index.byId[ref.id]
        ?: ref.aliases.firstNotNullOfOrNull { library.memberGroups[it]?.let(index.byId::get) })
            ?.takeIf { it.item.kind == ref.kind && canPlay(it) }
    fun acceptDetails(e: Entry) { if (canPlay(e)) { details[detailKey(e)] = e; stateRevision += 1 } }
    fun notification(id: String) {
        features.setPendingNotification(id)
        if (authenticated) features.store.reminders(profile.id).find { it.id == id }?.let {
            return features.openReminder(it)
        }
        switchProfile(); features.setPendingNotification(id)
    }

    // --- Top navigation ---------------------------------------------------
    fun menuAction() {
        when {
            page == Page.HOME -> if (!profile.child) navigate(Page.SETTINGS)
            page == Page.GUIDE -> remindGuideSelection(this)
            else -> {
                val e = selected
                // Channel entries get the actions menu only on the filter page.
                if (authenticated && e != null &&
                    (e.item.kind != MediaKind.CHANNEL || page == Page.FILTER) &&
                    page in listOf(
                        Page.MOVIES, Page.SERIES, Page.SEARCH, Page.FAVORITES, Page.COLLECTIONS,
                        Page.TITLE_DETAILS, Page.FILTER,
                    )
                ) features.showActions(e)
                else requestSearch()
            }
        }
    }
    fun programmeEntry(e: Entry) = resolved(e)
    var hasPin by mutableStateOf(false)
        internal set
    var adultUnlocked by mutableStateOf(false)
        internal set
    val adultVisible: Boolean
        get() = authenticated && !profile.child && (if (hasPin) adultUnlocked else setting("hide-adult", "Desactivado") != "Activado")
    var searchQuery by mutableStateOf("")
    var searchBase by mutableStateOf(emptyList<Entry>())
    var favoriteKind by mutableStateOf<MediaKind?>(null)
    var searchKind: MediaKind? = null; var searchScope: String? = null
    var searchCounts by mutableStateOf(emptyMap<String, Int>())
    var searchGroup by mutableStateOf<String?>(null)
    var searching by mutableStateOf(false); var liveFull = false
    var session by mutableStateOf<Session?>(null)
    var controls by mutableStateOf(false)
    var playerPanel by mutableStateOf<String?>(null); val options: Boolean get() = playerPanel != null
    var lastInteraction = 0L
    var titleUntil by mutableLongStateOf(0L)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var isPlaying by mutableStateOf(false)
    var playbackError by mutableStateOf<String?>(null)
}
