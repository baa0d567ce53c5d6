package com.brirotix.player

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.CatalogLocation
import com.brirotix.player.domain.CatalogLocations
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Construction fails unless the Application implements AppDependenciesProvider.
     */
    private val appDependencies =
        (application as? AppDependenciesProvider)?.appDependencies
            ?: error("AppDependenciesProvider is not available")

    private val repo = DemoRepository(application, appDependencies)
    private val runtime = PlayerRuntime(
        application,
        appDependencies,
        clock = SystemClock(),
        cache = repo.cache,
        modelName = Build.MODEL.ifBlank { "BriroTix" },
        osName = "Android ${Build.VERSION.RELEASE}",
        appVersion = "1.0.2",
        userAgent = HttpIdentity.userAgent(),
    )

    private var library: UnifiedLibrary = repo.library()
    private val browse: SnapshotStateMap<MediaKind, BrowseState> = mutableStateMapOf()
    private val browseVisited: MutableSet<MediaKind> = mutableSetOf()
    private var playbackConfirmed: Boolean = false
    private var recentAttempt: RecentAttempt? = null
    private var sourceSelectionPending: Boolean = false

    private var favoriteRows = emptyList<Entry>()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var indexSerial = 0

    private val watchCache = HashMap<String, Watched>(64)

    private var filteredCacheKey = ""

    private val filteredResults = mutableMapOf<String, List<Entry>>()

    val player: ExoPlayer = runtime.player

    var tracks by mutableStateOf<List<TrackChoice>>(emptyList())

    var focusNonce by mutableIntStateOf(0)

    val lastFocus: MutableMap<Page, String> = mutableStateMapOf()

    val focusRoutes = UiFocusRoutes()

    var connectionResult by mutableStateOf<ConnectionResult?>(null)

    var cacheBytes by mutableLongStateOf(0L)

    var detailsReturnRevision by mutableIntStateOf(0)
        private set

    internal fun restorePlaybackCatalog(entry: Entry) {
        val group = library.group(entry) ?: return
        val primary = group.entry ?: return
        val kind = primary.item.kind
        // getValue throws if this kind has no BrowseState yet, so the catalog must have been
        // restored for this kind before this runs.
        val old = browse.getValue(kind)
        val sameCatalog = old.selected == primary.item.id
        // Keep the previous category while it still holds the entry, else pick one the entry belongs to.
        val category =
            old.category.takeIf {
                (sameCatalog &&
                    (it in listOf("All", "Latest", "Favorites", "Recent") &&
                        (it != "Favorites" || isFavorite(primary)))) ||
                    primary.item.categories.contains(it)
            }
                ?: entry.item.categories.firstOrNull { it in primary.item.categories }
                ?: primary.item.categories.firstOrNull()
                ?: "All"
        val rows =
            when (category) {
                "Latest" -> index.latest(kind, setting("latest-limit", "100").toIntOrNull() ?: 100)
                "Recent" -> recent(kind, 100)
                "Favorites" -> favorites().filter { it.item.kind == kind }
                else -> index.rows(kind, category, old.sort)
            }
        // indexOfFirst returns -1 when the entry is not in these rows; coercing to 0 places the
        // cursor on the first row instead.
        val row = rows.indexOfFirst { it.item.id == primary.item.id }.coerceAtLeast(0)
        browse[kind] = BrowseState(category, old.sort, primary.item.id, row)
        browseVisited += kind
        selected = primary
        lastFocus[kindPage(kind)] = "entry-${primary.item.id}"
        // Bumped so the details screen can tell that its return target changed.
        detailsReturnRevision++
    }

    private fun adoptLibrary(next: UnifiedLibrary) {
        // Bumped on every library swap, and the favorites job and its cached rows are dropped, so
        // favorites computed for the old library are discarded.
        indexSerial++
        favoriteJob?.cancel()
        favoriteJob = null
        favoriteRequest = null
        favoriteRowsLibrary = null
        favoriteRows = emptyList()
        library = next
        index = next.index
        // Selection and search results are remapped by id into the new index; items whose ids are
        // gone become null or are dropped.
        selected = selected?.let { next.index.byId[it.item.id] }
        searchBase = searchBase.mapNotNull { next.index.byId[it.item.id] }
        // These caches hold results from the old library and would return stale rows if kept.
        watchCache.clear()
        filteredResults.clear()
        filteredCacheKey = ""
        sourceRevision++
        libraryLoading = false
        libraryLoadError = null
        libraryLoadMessage = ""
        ready = true
    }

    private fun admitRecent() {
        val active = session ?: return
        if (pictures.active) return
        // Set before the preview and profile checks, so playback counts as confirmed even when
        // nothing is written to recents.
        playbackConfirmed = true
        if (active.preview || !ProfileRules.recentAllowed(active.entry, profile, adultVisible)) return
        val attempt = recentAttempt ?: return
        // An attempt writes to recents at most once, and only for the profile that started it; a
        // profile switch leaves it unmarked.
        if (attempt.marked || attempt.profile != profile.id) return
        repo.recent(active.entry.item.id, active.entry.item.sourceId)
        attempt.marked = true
        frameTitle(active.entry)?.also { runtime.frames.touch(profile.id, it) }
        stateRevision++
    }

    private fun rejectRecent() {
        val attempt = recentAttempt ?: return
        // Rolls recents back only if this attempt marked them for the current profile. Clearing
        // marked afterwards lets a later admitRecent record it again.
        if (attempt.marked && attempt.profile == profile.id) {
            repo.restoreRecents(attempt.source, attempt.ids, attempt.id, attempt.time)
            stateRevision++
        }
        attempt.marked = false
    }

    // While a live channel is playing outside preview, details show that channel instead of the focused one.
    fun liveDetailsEntry(focused: Entry): Entry =
        session?.takeIf { it.live && !it.preview }?.entry ?: focused

    fun openLivePreview(focused: Entry) = playEntry(liveDetailsEntry(focused))

    fun playRecent(entry: Entry) {
        val group = library.group(entry) ?: return
        val choice =
            group.members
                .filter { it.item.id in repo.recents(it.item.sourceId) }
                .maxByOrNull { repo.recentTime(it.item.sourceId, it.item.id) } ?: selectedProvider(entry)
        repo.prefer(group, choice)
        stateRevision++
        episodeChoice = null
        playEntry(choice, true)
    }

    val alternative = AlternativePlayback(application, player)

    val videoCompatibility = VideoCompatibility(repo, player)

    private var ready = false

    var introStarted by mutableStateOf(false)
        private set

    val pictures = PlaybackPictures()

    val filters = FilterState()

    val features = AppFeatures()

    val localeTag: String
        get() = UiLanguages.code(language)

    val english: Boolean
        get() = !localeTag.startsWith("es")

    fun tr(es: String, en: String): String = runtime.strings.tr(language, es, en)

    fun label(kind: MediaKind): String =
        when (kind) {
            MediaKind.CHANNEL -> tr("TV en directo", "Live TV")
            MediaKind.MOVIE -> tr("Películas", "Movies")
            MediaKind.SERIES -> tr("Series", "Series")
        }

    fun categoryLabel(value: String, kind: MediaKind): String =
        when (value) {
            "Latest" -> tr("Últimos agregados", "Recently added")
            "Recent" -> tr("Vistos recientemente", "Recently watched")
            "All" ->
                when (kind) {
                    MediaKind.CHANNEL -> tr("Todos los canales", "All channels")
                    MediaKind.MOVIE -> tr("Todas las películas", "All movies")
                    else -> tr("Todas las series", "All series")
                }
            "Favorites" -> tr("Favoritos", "Favorites")
            else -> value
        }

    fun message(error: Throwable): String {
        // Non-English text is produced entirely by SafeNetwork.message.
        if (!english) return SafeNetwork.message(error)
        // First HTTP status found along the cause chain.
        val code =
            generateSequence(error) { it.cause }
                .mapNotNull {
                    when (it) {
                        is ProviderFailure -> it.statusCode
                        is HttpDataSource.InvalidResponseCodeException -> it.responseCode
                        else -> null
                    }
                }
                .firstOrNull()
        val text =
            when {
                code == 401 || code == 403 -> "Access rejected. Check the account and connection limits."
                code == 404 -> "The provider does not offer this address or operation."
                code == 429 -> "Too many requests. Try again later."
                // Checked only when no known status matched, because the status cases come first.
                error is IllegalArgumentException -> "Check the entered values and the provider response."
                else -> "Unable to complete this operation. Check your network, account and source."
            }
        return tr(text, text)
    }

    fun kindPage(kind: MediaKind): Page =
        when (kind) {
            MediaKind.CHANNEL -> Page.LIVE
            MediaKind.MOVIE -> Page.MOVIES
            MediaKind.SERIES -> Page.SERIES
        }

    private fun saveBrowseLocations() {
        // No saving while signed out, while the library loads or while a source choice is pending,
        // so a transient state never overwrites stored locations.
        if (!authenticated || libraryLoading || sourceSelectionPending) return
        // Stored locations are scoped to the sources the user can currently see.
        val allowedSources = visibleSources.map { it.id }.toSet()
        // Only kinds the user has opened hold a meaningful BrowseState.
        browseVisited.forEach { kind ->
            val state = browse[kind] ?: return@forEach
            repo.saveLocation(
                kind,
                CatalogLocation(state.category, state.sort, state.selected, state.index),
                allowedSources,
            )
        }
    }

    var channelCategoryOrder by mutableStateOf("Default")

    private fun restoreBrowse(kind: MediaKind) {
        if (kind == MediaKind.CHANNEL) channelCategoryOrder = "Default"
        browseVisited += kind
        val saved =
            CatalogLocations.restore(
                repo.location(kind, visibleSources.map { it.id }.toSet()),
                setting("catalog-entry", "Última ubicación") == "Última ubicación",
                (
                    listOf("All", "Latest", "Favorites", "Recent") +
                        index.categories.getValue(kind)
                ).toSet(),
            ) { id, category ->
                // A saved title is only valid if it still belongs to the saved category.
                val entry = index.byId[id] ?: return@restore false
                // A saved title of another kind is rejected even if its id still resolves.
                entry.item.kind == kind && when (category) {
                    "Latest" -> true
                    "Recent" -> recent(kind, 100).any { it.item.id == id }
                    "All" -> true
                    "Favorites" -> isFavorite(entry)
                    else -> category in entry.item.categories
                }
            }
        browse[kind] = BrowseState(saved.category, saved.sort, saved.title, saved.index)
        selected = saved.title?.let(index.byId::get)
        episodeChoice = null
        // Falls back to season 1 when nothing is selected or the title has no episodes.
        season = selected?.let { resolved(it).episodes.firstOrNull()?.season } ?: 1
        // Without a saved title, focus goes to the saved category's tab instead.
        lastFocus[kindPage(kind)] = saved.title?.let { "entry-$it" } ?: "category-$kind-${saved.category}"
    }

}
