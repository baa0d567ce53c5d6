/*
 * Holds a player view model's screen, catalog, restriction, search, playback and profile state,
 * mostly as Compose snapshot state, so composables that read a field recompose when it changes.
 * Almost every field takes its value from runtime.restoredScreenState when the runtime has one.
 * Otherwise it takes a fixed default or a value saved in the repository, so an instance built
 * after restoration starts on the saved page, selection and playback position. Job fields hold
 * launched coroutines, and the integer counters beside them start at zero on every construction.
 * The class body declares state only.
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
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.IntroGate
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.MobileEditorServer
import com.brirotix.player.domain.OpeningPressGate
import com.brirotix.player.domain.RestrictionIndex
import com.brirotix.player.domain.RetryNotice
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

/**
 * Extends AndroidViewModel, so it survives configuration changes and can build a PlayerRuntime
 * from the Application. That runtime supplies the repository, player, pictures, filters,
 * restrictions and restored state read by the initializers below.
 */
class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must stay the first property. Kotlin runs property initializers in declaration order, and
     * every initializer after this one reads runtime or repo, so moving it down would make those
     * reads fail during construction.
     */
    private val runtime = PlayerRuntime(application)
    private val repo = runtime.repository

    internal var administrativeGranted = false
    internal var foregroundActive = true

    // Screen state restored by the runtime falls back to fresh defaults when nothing was saved.
    private var page by mutableStateOf(runtime.restoredScreenState?.page ?: Page.Home)
    /**
     * With nothing restored, the user counts as signed in exactly when the repository already
     * holds at least one profile; an empty profile list starts signed out.
     */
    private var authenticated by mutableStateOf(runtime.restoredScreenState?.authenticated ?: repo.loadProfiles().isNotEmpty())
    private var profileRevision by mutableIntStateOf(runtime.restoredScreenState?.profileRevision ?: 0)
    private var profileEntering by mutableStateOf<Profile?>(runtime.restoredScreenState?.profileEntering)
    private var managedProfile by mutableStateOf<Profile?>(runtime.restoredScreenState?.managedProfile)
    private var restrictionSource by mutableStateOf<String?>(runtime.restoredScreenState?.restrictionSource)
    private var restrictionKind by mutableStateOf<MediaKind?>(runtime.restoredScreenState?.restrictionKind)
    private var restrictionTitles by mutableStateOf<List<RestrictionTitle>>(
        runtime.restoredScreenState?.restrictionTitles ?: emptyList()
    )
    private var restrictionCategory by mutableStateOf<String?>(runtime.restoredScreenState?.restrictionCategory)
    /**
     * A plain field rather than snapshot state, so changing the category query does not by itself
     * recompose anything.
     */
    private var restrictionCategoryQuery = runtime.restoredScreenState?.restrictionCategoryQuery ?: ""
    private var restrictionLoading by mutableStateOf(runtime.restoredScreenState?.restrictionLoading ?: false)
    /**
     * Taken from the runtime's current restrictions rather than from the restored screen state.
     */
    private var restrictionData by mutableStateOf(runtime.restrictions)
    /**
     * Totals and the counting flag are never restored; each instance starts with no totals and no
     * count running.
     */
    private var restrictionTotals by mutableStateOf<Map<MediaKind, Int?>>(emptyMap())
    private var restrictionCounting by mutableStateOf(false)
    /**
     * Neither job is restored, so a recreated instance has no restriction load or count in flight,
     * whatever the restored loading flag says.
     */
    private var restrictionJob: Job? = null
    private var restrictionCountJob: Job? = null
    /**
     * Internal counters that start at zero on every construction and are not part of the restored
     * state.
     */
    internal var restrictionCountSerial = 0
    internal var restrictionGeneration = 0
    /**
     * Null until per-kind restriction indices are built; not restored.
     */
    internal var restrictionIndices: Map<MediaKind, RestrictionIndex>? = null
    private var restrictionQuery by mutableStateOf(runtime.restoredScreenState?.restrictionQuery ?: "")
    private var loadingPlayback by mutableStateOf(
        runtime.restoredScreenState?.loadingPlayback ?: false
    )
    private var retryNumber by mutableIntStateOf(runtime.restoredScreenState?.retryNumber ?: 0)
    /**
     * Fixed to RetryNotice.None for every instance; the restored retry number is kept separately
     * above.
     */
    internal val retryNotice: RetryNotice = RetryNotice.None
    private var searchType by mutableStateOf<MediaKind?>(runtime.restoredScreenState?.searchType)
    /**
     * A snapshot map filled at construction with a copy of the restored detail errors, so later
     * edits change this instance's map and not the restored state object.
     */
    private val detailErrors =
        mutableStateMapOf<String, String>().apply {
            runtime.restoredScreenState?.let { putAll(it.detailErrors) }
        }
    /**
     * Plain field: the focus key for returning from a player panel is restored but not observed.
     */
    private var panelReturn: String? = runtime.restoredScreenState?.panelReturn
    internal var pendingRetry = 0
    /**
     * A plain list, so pushes and pops are not observed by Compose; restored pages are copied in
     * their saved order.
     */
    private val backStack =
        mutableListOf<Page>().apply {
            runtime.restoredScreenState?.let { addAll(it.backStack) }
        }
    /**
     * Mobile control fields always start empty. Only the pair request is snapshot state, so a
     * pairing prompt can appear on screen when it is set.
     */
    private var mobileControl: MobileEditorServer? = null
    private var mobileEpoch = 0L
    private var mobileKeyDispatch: ((String, String) -> Unit)? = null
    private val mobileWindows = MobileKeyWindows()
    private var mobilePairRequest by mutableStateOf<MobilePairRequest?>(null)
    private var networkJob: Job? = null
    internal var connectionSerial = 0
    /**
     * Defaults to true, so an instance without restored state reports the library as loading until
     * other code clears the flag.
     */
    private var libraryLoading by mutableStateOf(runtime.restoredScreenState?.libraryLoading ?: true)
    private var libraryLoadError by mutableStateOf(runtime.restoredScreenState?.libraryLoadError ?: false)
    private var libraryLoadMessage by mutableStateOf(runtime.restoredScreenState?.libraryLoadMessage)
    private var guideLoading by mutableStateOf(false)
    private var profileDraft by mutableStateOf<Profile?>(null)
    private var focusedControl by mutableStateOf(runtime.restoredScreenState?.focusedControl)
    private var contextualHelp by mutableStateOf(runtime.restoredScreenState?.contextualHelp)
    private var castLoading by mutableStateOf(false)
    private var castJob: Job? = null
    private var sourceRevision by mutableIntStateOf(runtime.restoredScreenState?.sourceRevision ?: 0)
    /**
     * Defaults to an empty map from kind to source id.
     */
    private var selectedSources by mutableStateOf(runtime.restoredScreenState?.selectedSources ?: emptyMap<MediaKind, String?>())

    /**
     * Per-kind browse state is copied from the restored map; with nothing restored the map starts
     * empty.
     */
    private val browse =
        mutableStateMapOf<MediaKind, BrowseState>().apply {
            runtime.restoredScreenState?.let { putAll(it.browse) }
        }
    /**
     * Plain set of kinds already browsed, copied from the restored state.
     */
    private val browseVisited =
        mutableSetOf<MediaKind>().apply {
            runtime.restoredScreenState?.let { addAll(it.browseVisited) }
        }

    private var selected by mutableStateOf(runtime.restoredScreenState?.selected)
    private val details =
        mutableStateMapOf<String, Entry>().apply {
            runtime.restoredScreenState?.let { putAll(it.details) }
        }
    private var metadataRevision by mutableIntStateOf(runtime.restoredScreenState?.metadataRevision ?: 0)
    private var detailsJob: Job? = null
    internal var detailSerial = 0
    private var previewJob: Job? = null
    /**
     * Seasons are numbered from 1 when nothing was restored.
     */
    private var season by mutableIntStateOf(runtime.restoredScreenState?.season ?: 1)
    private var episodeChoice by mutableStateOf<Episode?>(runtime.restoredScreenState?.episodeChoice)
    /**
     * Home opens on the channel kind when nothing was restored.
     */
    private var homeKind by mutableStateOf(runtime.restoredScreenState?.homeKind ?: MediaKind.Channel)
    /**
     * Language and theme fall back to the values the repository has saved.
     */
    private var language by mutableStateOf(runtime.restoredScreenState?.language ?: repo.savedLanguage())
    private var theme by mutableStateOf(runtime.restoredScreenState?.theme ?: repo.savedTheme())
    private var settingsSection by mutableStateOf(runtime.restoredScreenState?.settingsSection ?: SettingsPanel.Sources)
    /**
     * Neither the state revision nor the status text is restored; each instance starts at 0 and
     * null.
     */
    private var stateRevision by mutableIntStateOf(0)
    private var status by mutableStateOf<String?>(null)
    private var settingsWindow by mutableStateOf<SettingsWindow?>(runtime.restoredScreenState?.settingsWindow)
    private var settingsResume = runtime.restoredScreenState?.settingsResume ?: false
    /**
     * Holder map keyed by string whose values are separate MutableState objects; it starts empty
     * on every construction.
     */
    private val managedSections = mutableMapOf<String, MutableState<String?>>()
    private var notice by mutableStateOf<Notice?>(runtime.restoredScreenState?.notice)
    private var confirmation by mutableStateOf<DemoConfirm?>(runtime.restoredScreenState?.confirmation)
    /**
     * Both helpers are created fresh for each instance and are not restored.
     */
    private val childReview = ChildContentReview()
    private val guidePosition = GuidePosition()
    private var choicePicker by mutableStateOf<ChoiceKind?>(runtime.restoredScreenState?.choicePicker)
    private var edit by mutableStateOf<SourceEdit?>(runtime.restoredScreenState?.edit)
    private var updatingCatalogs by mutableStateOf(runtime.restoredScreenState?.updatingCatalogs ?: emptySet<String>())
    private var busy by mutableStateOf(runtime.restoredScreenState?.busy ?: false)
    private var busyMessage by mutableStateOf(runtime.restoredScreenState?.busyMessage)
    private var wizardStep by mutableIntStateOf(runtime.restoredScreenState?.wizardStep ?: 0)
    private var wizardType by mutableStateOf(SourceType.Custom)
    private var wizardName by mutableStateOf("")
    private var wizardServer by mutableStateOf("")
    private var wizardUser by mutableStateOf("")
    private var wizardPassword by mutableStateOf("")
    private var wizardId: String? = runtime.restoredScreenState?.wizardId
    private var tmdbKeyInput by mutableStateOf("")
    private var tmdbConfigured by mutableStateOf(false)
    private var detailBusy by mutableStateOf(false)
    private var index by mutableStateOf<SearchIndex?>(runtime.restoredScreenState?.index)
    /**
     * Search position and index serial restart at zero even when a restored index exists.
     */
    private var searchIndex = 0
    private var indexSerial = 0
    private var searchJob: Job? = null
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var library: UnifiedLibrary? = null
    private var libraryJob: Job? = null
    private var sourceFilter by mutableStateOf(runtime.restoredScreenState?.sourceFilter ?: HomeSourceFilter())
    private var sourcePicker by mutableStateOf(false)
    private var favoriteRowsProfile: String? = null
    private var favoriteRowsRevision = 0
    private var favoriteRows: List<Entry>? = null
    /**
     * Records the library, string and revision of the last favorites request; null until a request
     * is made.
     */
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var favoriteRevision = 0
    private var favoriteJob: Job? = null
    /**
     * Plain HashMap, so watch-status cache entries never trigger recomposition and are not
     * restored.
     */
    private val watchCache = HashMap<String, Watched>()

    private var filteredCacheKey: String? = null
    /**
     * Cached filtered lists are copied from the restored state, keyed by string.
     */
    private val filteredResults =
        mutableMapOf<String, List<Entry>>().apply {
            runtime.restoredScreenState?.let { putAll(it.filteredResults) }
        }

    /**
     * The PIN always starts empty here. hasPin reads its configured flag once at construction, so
     * later PIN changes reach hasPin only if other code sets it.
     */
    internal val pin = AdultPin.empty()
    private var hasPin by mutableStateOf(pin.configured)
    private var adultUnlocked by mutableStateOf(false)

    /**
     * Nullable pair of strings; null on every new instance.
     */
    internal var draftPinHash: Pair<String, String>? = null
    private var draftPinJob: Job? = null
    private var searchQuery by mutableStateOf(runtime.restoredScreenState?.searchQuery ?: "")
    private var searchBase by mutableStateOf(runtime.restoredScreenState?.searchBase ?: "")
    private var searchCounts by mutableStateOf(runtime.restoredScreenState?.searchCounts ?: emptyList<Pair<MediaKind, Int>>())
    private var searchGroup by mutableStateOf<MediaKind?>(runtime.restoredScreenState?.searchGroup)
    private var searching by mutableStateOf(runtime.restoredScreenState?.searching ?: false)
    private var searchOrigin: Page? = runtime.restoredScreenState?.searchOrigin
    private var favoriteKind by mutableStateOf(runtime.restoredScreenState?.favoriteKind ?: MediaKind.Channel)
    private var session by mutableStateOf(runtime.restoredScreenState?.session)
    private var controls by mutableStateOf(runtime.restoredScreenState?.controls ?: true)
    private var playerPanel by mutableStateOf<PlayerPanel?>(runtime.restoredScreenState?.playerPanel)
    /**
     * Starts at 0 rather than at the current time.
     */
    private var lastInteraction = 0L
    private var titleUntil by mutableLongStateOf(runtime.restoredScreenState?.titleUntil ?: 0L)
    private var position by mutableLongStateOf(runtime.restoredScreenState?.position ?: 0L)
    private var duration by mutableLongStateOf(runtime.restoredScreenState?.duration ?: 0L)
    private var isPlaying by mutableStateOf(runtime.restoredScreenState?.isPlaying ?: false)
    private var playbackError by mutableStateOf(runtime.restoredScreenState?.playbackError)
    private var tracks by
        mutableStateOf(
            runtime.restoredScreenState?.tracks ?: TrackSnapshot()
        )
    private var focusNonce by mutableIntStateOf(runtime.restoredScreenState?.focusNonce ?: 0)
    /**
     * Per-page focus keys are copied from the restored map.
     */
    private val lastFocus =
        mutableMapOf<Page, String>().apply {
            runtime.restoredScreenState?.let { putAll(it.lastFocus) }
        }
    /**
     * Reuses the restored focus routes object itself when there is one, instead of copying it.
     */
    private val focusRoutes =
        runtime.restoredScreenState?.focusRoutes ?: UiFocusRoutes()

    private var connectionResult by mutableStateOf(runtime.restoredScreenState?.connectionResult)
    private var cacheBytes by mutableLongStateOf(runtime.restoredScreenState?.cacheBytes ?: 0L)
    private var detailsReturnRevision by
        mutableIntStateOf(runtime.restoredScreenState?.detailsReturnRevision ?: 0)
    /**
     * Four fixed integers set here for every instance, not read from settings or restored state.
     */
    private val buffer = intArrayOf(30_000, 50_000, 5_000, 5_000)
    /**
     * Alternative playback and video compatibility are fixed to None and Hardware. The ExoPlayer
     * comes from the runtime instead of being built here.
     */
    private val alternative: AlternativePlayback = AlternativePlayback.None
    private val videoCompatibility: VideoCompatibility = VideoCompatibility.Hardware
    private val player: ExoPlayer = runtime.player

    /**
     * The intro gate and intro flags start fresh and are not restored.
     */
    private val introGate = IntroGate()
    private var introStarted by mutableStateOf(false)
    private var introForeground = false
    private val pictures: PlaybackPictures = runtime.pictures
    private val filters: FilterState = runtime.filters
    /**
     * Features are chosen by BuildConfig.DEBUG, so debug and release builds may get different
     * AppFeatures.
     */
    private val features: AppFeatures = AppFeatures.forBuild(BuildConfig.DEBUG)
    private var indexWarmup: Job? = null

    private var channelCategoryOrder by mutableStateOf(runtime.restoredScreenState?.channelCategoryOrder ?: "")

    /**
     * Playback return focus and catalog entry are restored; playbackConfirmed always starts false.
     */
    private var playbackReturnFocus: String? = runtime.restoredScreenState?.playbackReturnFocus
    private var playbackCatalogReturn: Entry? = runtime.restoredScreenState?.playbackCatalogReturn
    private var playbackConfirmed = false

    /**
     * Cache values may be null, and the map starts empty on each instance.
     */
    private val progressSummaries = HashMap<String, ProgressSummaryValue?>()
    private var seekTarget: Long? = null
    private var seekSince = 0L
    private var seekRecoveries = 0

    private var updateSelection by mutableStateOf<Set<String>>(emptySet())
    internal var updateReturnFocus: String? = null
    /**
     * TMDB sync and preparation state is never restored; preparation progress starts at
     * TmdbCatalogProgress(0, 0).
     */
    private var tmdbSyncMessage by mutableStateOf<String?>(null)
    private var tmdbSyncRunning by mutableStateOf(false)
    private var tmdbSyncJob: Job? = null
    internal var tmdbPreparationSerial = 0
    private var tmdbPreparationOpen by mutableStateOf(false)
    private var tmdbPreparationSource by mutableStateOf("")
    private var tmdbPreparationKind by mutableStateOf<MediaKind?>(null)
    private var tmdbPreparationProgress by mutableStateOf(TmdbCatalogProgress(0, 0))
    /**
     * Person details, loading, error, open flag and return focus come from the restored state; the
     * person job does not.
     */
    private var personDetails by mutableStateOf(runtime.restoredScreenState?.personDetails)
    private var personLoading by mutableStateOf(runtime.restoredScreenState?.personLoading ?: false)
    private var personError by mutableStateOf(runtime.restoredScreenState?.personError ?: false)
    private var personJob: Job? = null
    private var personOpen by mutableStateOf(runtime.restoredScreenState?.personOpen ?: false)
    private var personReturn: String? = runtime.restoredScreenState?.personReturn
    private var cacheCleaning by mutableStateOf(false)

    private var editingSource: String? = runtime.restoredScreenState?.editingSource
    private var sourceSelectionPending = runtime.restoredScreenState?.sourceSelectionPending ?: false
    /**
     * Starts false on every instance; not restored.
     */
    private var skipPersistence = false
    /**
     * Plain set of pending child group keys, copied from the restored state.
     */
    private val pendingChildGroups =
        mutableSetOf<String>().apply {
            runtime.restoredScreenState?.let { addAll(it.pendingChildGroups) }
        }
    private var restrictionFocusReset by mutableIntStateOf(runtime.restoredScreenState?.restrictionFocusReset ?: 0)
    private var endedSession: Session? = runtime.restoredScreenState?.endedSession
    private var profileEntryJob: Job? = null
    /**
     * The counters and flags from here down start at zero, false or null on every instance.
     */
    private var libraryLoadSerial = 0
    private var liveFull = false
    private var lastSaved = 0L
    private var guideJob: Job? = null
    internal var guideSerial = 0
    private var entryPinConsent: String? = null
    private var startedTitle = false
    internal var profileEntrySerial = 0
    internal var playbackStartedAt = 0L
    private var recentAttempt: RecentAttempt? = null
    private var searchScope: String? = null
    private var searchKind: MediaKind? = null
    private var ready = false
    private var homeTouched = false
    /**
     * A new OpeningPressGate for each instance.
     */
    private var settingsOpening = OpeningPressGate()

}
