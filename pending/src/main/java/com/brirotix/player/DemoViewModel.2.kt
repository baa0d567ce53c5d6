/*
 * Builds the view model's full state during construction. The runtime and repository come first,
 * then Compose snapshot fields seeded from stored settings, then a player configured from those
 * settings, then helpers that receive the view model and its scope. The order matters because repo
 * needs runtime.service, many fields read repo, and the player reads buffer and
 * videoCompatibility. Snapshot fields recompose their readers when written. Plain vars, lists and
 * hash maps hold caches and bookkeeping that composition does not observe. Helpers built with this
 * receive an object whose later fields still hold default values.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.IntroGate
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.RestrictionIndex
import com.brirotix.player.domain.RetryNotice
import com.brirotix.player.domain.UnifiedLibrary

import org.json.JSONException

/**
 * The constructor can throw JSONException. Property initializers run top to bottom, so each
 * property may read only those declared above it.
 */
class DemoViewModel @Throws(JSONException::class) constructor(application: Application) : AndroidViewModel(application) {
    internal var pendingRetry = 0
    private var ready = false
    private var seekTarget: Long? = null
    private var startedTitle = false
    /**
     * Obtained from the application before repo, because the repository is built with
     * runtime.service.
     */
    private val runtime = PlayerRuntime.get(application)
    /**
     * Every later field seeded from repo.sourceId, repo.setting, repo.sourceSelection or
     * repo.remote depends on this being assigned first.
     */
    private val repo = DemoRepository(application, service = runtime.service)
    /**
     * The intro page is shown only until runtime.introSeen is set. After that, the app opens on
     * the profile list.
     */
    private var page by mutableStateOf(if (runtime.introSeen) Page.PROFILES else Page.INTRO)
    private var authenticated by mutableStateOf(false)
    private var profileRevision by mutableIntStateOf(0)
    private var profileEntering by mutableStateOf(false)
    private var managedProfile by mutableStateOf("principal")
    /**
     * Copies repo.sourceId once at construction; the state does not follow later changes in the
     * repository by itself.
     */
    private var restrictionSource by mutableStateOf(repo.sourceId)
    private var restrictionKind by mutableStateOf(MediaKind.CHANNEL)
    private var restrictionTitles by mutableStateOf(false)
    private var restrictionCategory by mutableStateOf<String?>(null)
    /**
     * A plain string rather than snapshot state, so writing it never triggers recomposition on its
     * own.
     */
    private var restrictionCategoryQuery = ""
    private var restrictionLoading by mutableStateOf(false)
    private var restrictionData by mutableStateOf<CategoryPage?>(null)
    private var restrictionTotals by mutableStateOf<Map<MediaKind, Int>>(emptyMap())
    private var restrictionCounting by mutableStateOf(false)
    /**
     * Internal and not snapshot state, unlike the restriction fields around it, so replacing the
     * map does not notify composition.
     */
    internal var restrictionIndices: Map<MediaKind, RestrictionIndex> = emptyMap()
    private var restrictionQuery by mutableStateOf("")
    private var loadingPlayback by mutableStateOf(false)
    private var retryNumber by mutableIntStateOf(0)
    internal val retryNotice = RetryNotice()
    private var searchType by mutableStateOf<MediaKind?>(null)
    /**
     * Snapshot map, so a composable reading one key recomposes when that key's message is added,
     * changed or removed.
     */
    private val detailErrors = mutableStateMapOf<String, String>()
    private var panelReturn = "player-play"
    /**
     * A plain list of pages, so pushes and pops are not observed by composition.
     */
    private val backStack = mutableListOf<Page>()
    private val mobileWindows = MobileKeyWindows()
    private var mobilePairRequest by mutableStateOf<MobilePairRequest?>(null)
    private var libraryLoading by mutableStateOf(false)
    private var libraryLoadError by mutableStateOf<Throwable?>(null)
    private var libraryLoadMessage by mutableStateOf("")
    private var guideLoading by mutableStateOf(false)
    private var profileDraft by mutableStateOf<ProfileDraft?>(null)
    private var focusedControl by mutableStateOf("")
    private var contextualHelp by mutableStateOf("")
    private var castLoading by mutableStateOf(false)
    /**
     * Seeded from the repository's stored source selection at construction.
     */
    private var selectedSources by mutableStateOf(repo.sourceSelection())
    private val browse = mutableStateMapOf<MediaKind, BrowseState>()
    /**
     * A plain set of media kinds, unobserved by composition, unlike the browse map above it.
     */
    private val browseVisited = mutableSetOf<MediaKind>()
    private var selected by mutableStateOf<Entry?>(null)
    private val details = mutableStateMapOf<String, Entry>()
    private var metadataRevision by mutableIntStateOf(0)
    /**
     * Starts at season 1 rather than 0.
     */
    private var season by mutableIntStateOf(1)
    private var episodeChoice by mutableStateOf<Episode?>(null)
    private var homeKind by mutableStateOf<MediaKind?>(null)
    /**
     * Resolved once at construction from the runtime's string table, the repository and the
     * application.
     */
    private var language by mutableStateOf(runtime.strings.resolve(repo, application))
    /**
     * Falls back to "Cyan" when no theme is stored.
     */
    private var theme by mutableStateOf(repo.setting("theme", "Cyan"))
    private var settingsSection by mutableStateOf("General")
    private var stateRevision by mutableIntStateOf(0)
    private var sourceRevision by mutableIntStateOf(0)
    private var status by mutableStateOf("")
    private var confirmation by mutableStateOf<Confirmation?>(null)
    private var settingsWindow by mutableStateOf<String?>(null)
    /**
     * Each value is its own MutableState, so one section's text can be observed and changed alone.
     * Adding keys to the plain map itself is not observed.
     */
    private val managedSections = mutableMapOf<String, MutableState<String>>()
    private var notice by mutableStateOf<String?>(null)
    /**
     * Receives this during construction, while every field declared below it still holds its
     * default value.
     */
    private val childReview = ChildContentReview(this)
    private val guidePosition = GuidePosition()
    private var choicePicker by mutableStateOf<ChoicePicker?>(null)
    private var edit by mutableStateOf<ProviderEdit?>(null)
    private var updatingCatalogs by mutableStateOf(false)
    private var busy by mutableStateOf(false)
    private var busyMessage by mutableStateOf("")
    private var wizardStep by mutableIntStateOf(0)
    private var wizardType by mutableStateOf("Xtream Codes")
    private var wizardName by mutableStateOf("")
    private var wizardServer by mutableStateOf("")
    private var wizardUser by mutableStateOf("")
    private var wizardPassword by mutableStateOf("")
    private var wizardId = ""
    private var tmdbKeyInput by mutableStateOf("")
    /**
     * This is true only when the stored setting is exactly "Activado". A missing setting defaults
     * to "Desactivado".
     */
    private var tmdbConfigured by mutableStateOf(repo.setting("tmdb-enabled", "Desactivado") == "Activado")
    private var detailBusy by mutableStateOf<MediaKind?>(null)
    /**
     * Starts as an index over an empty list rather than null.
     */
    private var index by mutableStateOf(CatalogIndex(emptyList()))
    /**
     * A plain var, unlike index, so replacing the library does not by itself recompose readers.
     */
    private var library = UnifiedLibrary.EMPTY
    private var sourceFilter by mutableStateOf("")
    private var sourcePicker by mutableStateOf(false)
    private var favoriteRowsProfile = ""
    /**
     * An empty profile and revision -1 match no real profile and no revision counter declared
     * here, all of which start at 0.
     */
    private var favoriteRowsRevision = -1
    private var favoriteRows: List<Entry> = emptyList()
    /**
     * Values are nullable, so a key stored with null differs from an absent key when checked with
     * containsKey.
     */
    private val watchCache = HashMap<String, Watched?>()
    private var filteredCacheKey = ""
    /**
     * LinkedHashMap keeps insertion order, so iteration visits keys oldest first.
     */
    private val filteredResults = LinkedHashMap<String, List<Entry>>()
    /**
     * Built from the repository's remote vault; hasPin below reads from it once.
     */
    internal val pin = AdultPin(repo.remote.vault)
    /**
     * Captures pin.exists() at construction only. Creating or removing a PIN later leaves this
     * unchanged until it is written again.
     */
    private var hasPin by mutableStateOf(pin.exists())
    /**
     * Starts locked on every new view model.
     */
    private var adultUnlocked by mutableStateOf(false)
    private var searchQuery by mutableStateOf("")
    private var searchBase by mutableStateOf<List<Entry>>(emptyList())
    private var searchCounts by mutableStateOf<Map<MediaKind, Int>>(emptyMap())
    private var searchGroup by mutableStateOf<MediaKind?>(null)
    private var searching by mutableStateOf(false)
    /**
     * A plain var defaulting to the home page, not observed by composition.
     */
    private var searchOrigin = Page.HOME
    private var favoriteKind by mutableStateOf<MediaKind?>(null)
    private var session by mutableStateOf<PlaybackSession?>(null)
    /**
     * Controls start visible.
     */
    private var controls by mutableStateOf(true)
    private var playerPanel by mutableStateOf<PlayerPanel?>(null)
    /**
     * Wall-clock milliseconds at the moment the view model was created.
     */
    private var lastInteraction = System.currentTimeMillis()
    private var titleUntil by mutableLongStateOf(0L)
    private var position by mutableLongStateOf(0L)
    private var duration by mutableLongStateOf(0L)
    private var isPlaying by mutableStateOf(false)
    private var playbackError by mutableStateOf<String?>(null)
    private var tracks by mutableStateOf<List<TrackChoice>>(emptyList())
    private var focusNonce by mutableIntStateOf(0)
    /**
     * A plain map from page to a focus key, holding at most one key per page.
     */
    private val lastFocus = mutableMapOf<Page, String>()
    private val focusRoutes = UiFocusRoutes()
    /**
     * Three states: null before any result, then true or false.
     */
    private var connectionResult by mutableStateOf<Boolean?>(null)
    private var cacheBytes by mutableLongStateOf(0L)
    private var detailsReturnRevision by mutableIntStateOf(0)

    // Buffer durations in ms: min buffer, max buffer, buffer for playback, buffer after rebuffer.
    private val buffer = when (repo.setting("buffer", "Est\u00e1ndar")) {
        "Estable" -> intArrayOf(15000, 45000, 1500, 2500)
        "R\u00e1pido" -> intArrayOf(5000, 30000, 500, 1000)
        else -> intArrayOf(8000, 35000, 750, 1500)
    }
    /**
     * Public and built with this before player, so at this point player and every field below it
     * are still unassigned.
     */
    val alternative = AlternativePlayback(this)
    private val videoCompatibility = VideoCompatibility()
    /**
     * The player reads buffer and videoCompatibility while it is built, so both must stay declared
     * above it.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(application, videoCompatibility.renderers(application))
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(buffer[0], buffer[1], buffer[2], buffer[3])
                .build()
        )
        .build()
    private var introGate = IntroGate(0L)
    private var introStarted by mutableStateOf(false)
    /**
     * A plain flag starting true; only introStarted above is observed by composition.
     */
    private var introForeground = true
    val pictures = PlaybackPictures(this, viewModelScope)
    private val filters = FilterState(this, viewModelScope)
    val features = AppFeatures(this, viewModelScope)
    /**
     * Evaluated during construction with this and viewModelScope, before the fields below it,
     * including channelCategoryOrder and progressSummaries, are assigned.
     */
    private val indexWarmup = warmSavedViews(this, viewModelScope)

    /**
     * These are declared after the init block, so they are assigned only after init, including
     * loadLibrary(), has finished.
     */
    private var channelCategoryOrder by mutableStateOf("Default")
    /**
     * Values are nullable, so a key mapped to null differs from a key that is absent.
     */
    private val progressSummaries = HashMap<String, WatchSummary?>()
    private var updateSelection by mutableStateOf<AppRelease?>(null)
    private var tmdbSyncMessage by mutableStateOf("")
    private var tmdbSyncRunning by mutableStateOf(false)
    private var tmdbPreparationOpen by mutableStateOf(false)
    private var tmdbPreparationSource by mutableStateOf("All")
    private var tmdbPreparationKind by mutableStateOf("All")
    /**
     * Starts from a default Progress instance rather than null.
     */
    private var tmdbPreparationProgress by mutableStateOf(TmdbFilterPreparation.Progress())
    private var personDetails by mutableStateOf<PersonDetails?>(null)
    private var personLoading by mutableStateOf(false)
    private var personError by mutableStateOf("")
    private var personOpen by mutableStateOf(false)
    private var cacheCleaning by mutableStateOf(false)
    /**
     * A plain set of strings whose membership changes are not observed by composition.
     */
    private val pendingChildGroups = mutableSetOf<String>()
    /**
     * Int snapshot state starting at 0; readers recompose when the value changes.
     */
    private var restrictionFocusReset by mutableIntStateOf(0)
}
