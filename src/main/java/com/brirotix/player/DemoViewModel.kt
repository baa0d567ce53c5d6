/*
 * Drives a TV media player app from one AndroidViewModel: profile entry and switching, browsing
 * and searching a unified library built from the visible sources, title details, playback on
 * ExoPlayer or an alternative engine, progress and recents, source import, parental restrictions
 * and TMDB metadata. Snapshot state fields hold what the screens show. navigate, back and the
 * action methods change them, while the player listeners and the periodic tick feed playback state
 * back. Background work runs in viewModelScope, and most jobs capture a serial, the profile id or
 * a library instance before they start; each applies its result only if those still match, so a
 * newer request or a profile change wins. Page changes keep page, backStack and lastFocus together
 * and bump focusNonce to ask for a new focus pass. Query methods read the revision counters so
 * callers recompose when caches change.
 */
package com.brirotix.player

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.brirotix.player.domain.CastMember
import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.CatalogLocation
import com.brirotix.player.domain.CatalogLocations
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.EpisodeRef
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.FrameTitle
import com.brirotix.player.domain.IntroGate
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.MobileEditorServer
import com.brirotix.player.domain.OpeningPressGate
import com.brirotix.player.domain.PlaybackEngines
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.PlaybackRetry
import com.brirotix.player.domain.PlaybackRules
import com.brirotix.player.domain.ProfileLimits
import com.brirotix.player.domain.ProfileNames
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.RestrictionIndex
import com.brirotix.player.domain.RestrictionSummary
import com.brirotix.player.domain.RetryNotice
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.SourceType
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.WatchPhase
import com.brirotix.player.domain.WatchStates
import com.brirotix.player.domain.WatchStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONException

/**
 * Property initializers run top to bottom, so each property may read only those declared above
 * it.
 */
class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the latest retry count from retryDelayNotice. tick copies it into retryNumber once
     * playback has run 5 seconds, and a ready state or a completed load resets both to 0.
     */
    internal var pendingRetry = 0
    /**
     * Becomes true once a library is adopted or a load attempt ends; performSearch refuses to
     * search while it is false and the index is empty.
     */
    private var ready = false
    /**
     * Position a user seek is waiting to reach. tick clears it once the player is ready and
     * playing, or restarts playback at it after 12 seconds.
     */
    private var seekTarget: Long? = null
    /**
     * Lets the READY handler set titleUntil only once per start().
     */
    private var startedTitle = false
    /**
     * Nearly every initializer below reads runtime or repo, so these two must stay above them.
     */
    val runtime = PlayerRuntime.get(application)
    val repo = DemoRepository(application, service = runtime.service)
    /**
     * A first launch opens on the intro; init loads the intro video only in that case.
     */
    var page by mutableStateOf(if (runtime.introSeen) Page.PROFILES else Page.INTRO)
    /**
     * Stays false until chooseProfileCommit signs a profile in; onStop and switchProfile set it
     * back to false.
     */
    var authenticated by mutableStateOf(false)
        private set
    var profileRevision by mutableIntStateOf(0)
    var profileEntering by mutableStateOf(false)
        internal set
    /**
     * Id of the profile managed in the profile settings screens; "principal" is the default.
     */
    var managedProfile by mutableStateOf("principal")
    var restrictionSource by mutableStateOf(repo.sourceId)
    var restrictionKind by mutableStateOf(MediaKind.CHANNEL)
    /**
     * True while the title list of a restriction category is shown; back() on the restrictions
     * page closes it first.
     */
    var restrictionTitles by mutableStateOf(false)
    var restrictionCategory by mutableStateOf<String?>(null)
    private var restrictionCategoryQuery = ""
    var restrictionLoading by mutableStateOf(false)
    var restrictionData by mutableStateOf<RestrictionIndex?>(null)
    var restrictionTotals by mutableStateOf<Map<MediaKind, RestrictionSummary>>(emptyMap())
        internal set
    var restrictionCounting by mutableStateOf(false)
        internal set
    /**
     * Per-kind restriction indices. countRestrictions snapshots this map before launching, so a
     * later change does not affect a count already running.
     */
    internal var restrictionIndices: Map<MediaKind, RestrictionIndex> = emptyMap()
    private var restrictionJob: Job? = null
    private var restrictionCountJob: Job? = null
    internal var restrictionCountSerial = 0
    internal var restrictionGeneration = 0
    var restrictionQuery by mutableStateOf("")
    var loadingPlayback by mutableStateOf(false)
    var retryNumber by mutableIntStateOf(0)
    /**
     * Tracks load tasks for the current playback token, so a completed load or a READY state can
     * clear the retry counters.
     */
    internal val retryNotice = RetryNotice()
    var searchType by mutableStateOf<MediaKind?>(null)
    val detailErrors = mutableStateMapOf<String, String>()
    /**
     * Focus key that closePanel restores. openPanel sets it only when no panel is open, so moving
     * between panels keeps the key from before the first one.
     */
    private var panelReturn = "player-play"
    /**
     * Pages pushed by navigate and popped by back; a plain list, so it is not observed by Compose.
     */
    private val backStack = mutableListOf<Page>()
    val mobileWindows = MobileKeyWindows()
    internal var mobilePairRequest by mutableStateOf<MobilePairRequest?>(null)
    internal var mobileControl: MobileEditorServer? = null
        private set
    /**
     * Incremented on every closeMobileControl. A server that finishes starting after a later close
     * carries an old epoch, and retainMobileControl closes it.
     */
    var mobileEpoch = 0L
        private set
    var mobileKeyDispatch: ((String, String) -> Unit)? = null
    var libraryLoading by mutableStateOf(false)
    var libraryLoadError by mutableStateOf<String?>(null)
    var libraryLoadMessage by mutableStateOf("")
    var guideLoading by mutableStateOf(false)
    var profileDraft by mutableStateOf<FamilyProfile?>(null)
    var focusedControl by mutableStateOf("")
    var contextualHelp by mutableStateOf("")
    var castLoading by mutableStateOf(false)
    /**
     * May be null. SourceSelection.effective turns it and the permitted ids into the visible set,
     * and selectVisibleSources treats null ids as every permitted source.
     */
    var selectedSources by mutableStateOf(repo.sourceSelection())
        internal set
    /**
     * init gives every MediaKind an entry, so browse.getValue never throws.
     */
    internal val browse = mutableStateMapOf<MediaKind, BrowseState>()
    /**
     * Kinds whose browse position saveBrowseLocations writes back. restoreBrowse and
     * restorePlaybackCatalog add to it; a source change or profile entry clears it.
     */
    private val browseVisited = mutableSetOf<MediaKind>()
    var selected by mutableStateOf<Entry?>(null)
    val details = mutableStateMapOf<String, Entry>()
    var metadataRevision by mutableIntStateOf(0)
        internal set
    var season by mutableIntStateOf(1)
    var episodeChoice by mutableStateOf<String?>(null)
    /**
     * Null means no home row is chosen; schedulePreview does nothing until a kind is set.
     */
    var homeKind by mutableStateOf<MediaKind?>(null)
    var homeTouched = false
    var language by mutableStateOf(runtime.strings.resolve(repo, application))
    var theme by mutableStateOf(repo.setting("theme", "Cyan"))
    var settingsSection by mutableStateOf("General")
    var stateRevision by mutableIntStateOf(0)
    var sourceRevision by mutableIntStateOf(0)
    var status by mutableStateOf("")
    var confirmation by mutableStateOf<Confirmation?>(null)
    var settingsWindow by mutableStateOf<ChoiceRequest?>(null)
    var settingsResume = false
    var settingsOpening: OpeningPressGate? = null
    val managedSections = mutableMapOf<String, MutableState<String>>()
    var notice by mutableStateOf<Notice?>(null)
    val childReview = ChildContentReview(this)
    val guidePosition = GuidePosition()
    var choicePicker by mutableStateOf<ChoiceRequest?>(null)
    var edit by mutableStateOf<EditRequest?>(null)
    var updatingCatalogs by mutableStateOf(false)
        internal set
    var busy by mutableStateOf(false)
    var busyMessage by mutableStateOf("")
    var wizardStep by mutableIntStateOf(0)
    var wizardType by mutableStateOf("Xtream Codes")
    var wizardName by mutableStateOf("")
    var wizardServer by mutableStateOf("")
    var wizardUser by mutableStateOf("")
    var wizardPassword by mutableStateOf("")
    private var wizardId = ""
    var tmdbKeyInput by mutableStateOf("")
    /**
     * True only when the saved "tmdb-enabled" setting equals "Activado".
     */
    var tmdbConfigured by mutableStateOf(repo.setting("tmdb-enabled", "Desactivado") == "Activado")
    /**
     * detailKey of the entry whose details are loading, or null; ensureDetails uses it to ignore a
     * repeated request for the same entry.
     */
    var detailBusy by mutableStateOf<String?>(null)
    /**
     * Replaced as a whole by adoptLibrary, rebuildIndex and the cleanup paths. Methods that launch
     * background work capture the current instance and compare it with === before applying a
     * result.
     */
    var index by mutableStateOf(CatalogIndex(emptyList()))
        private set
    /**
     * A plain field, not snapshot state; library.group links catalog entries to their provider
     * groups for most lookups below.
     */
    var library = UnifiedLibrary.EMPTY
        private set
    /**
     * Blank means no filter. rebuildIndex and applySourceSelection clear it when its source is no
     * longer visible or the selection changes.
     */
    var sourceFilter by mutableStateOf("")
        internal set
    var sourcePicker by mutableStateOf(false)
    /**
     * Cached favorites rows are valid only while favoriteRowsLibrary is the same library instance,
     * favoriteRowsProfile is the current profile and favoriteRowsRevision equals favoriteRevision.
     * Starting the revision at -1 means the first favorites() call, with favoriteRevision at 0,
     * always asks for a refresh.
     */
    private var favoriteRowsProfile = ""
    private var favoriteRowsRevision = -1
    private var favoriteRows: List<Entry> = emptyList()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var favoriteRevision = 0
    /**
     * Keyed by detailKey; watchStatus clears it once it holds more than 256 entries.
     */
    private val watchCache = HashMap<String, Watched>()
    /**
     * filtered() keys this cache by source revision, kind, category, sort and state revision, and
     * clears the map once it holds more than 40 lists.
     */
    private var filteredCacheKey = ""
    private val filteredResults = LinkedHashMap<String, List<Entry>>()
    /**
     * The adult PIN is kept in the remote vault. hasPin is read from it once at construction; its
     * setter is internal.
     */
    internal val pin = AdultPin(repo.remote.vault)
    var hasPin by mutableStateOf(pin.exists())
        internal set
    var adultUnlocked by mutableStateOf(false)
        internal set
    var searchQuery by mutableStateOf("")
    var searchBase by mutableStateOf<List<Entry>>(emptyList())
    var searchCounts by mutableStateOf(emptyMap<String, Int>())
    var searchGroup by mutableStateOf<String?>(null)
    var searching by mutableStateOf(false)
    /**
     * Page the user was on when a search opened.
     */
    private var searchOrigin = Page.HOME
    var searchIndex = 0
    /**
     * Kind and category the last search was limited to; back() drops the type filter only when the
     * search had no fixed kind.
     */
    private var searchKind: MediaKind? = null
    private var searchScope: String? = null
    var favoriteKind by mutableStateOf<MediaKind?>(null)
    internal var session by mutableStateOf<Session?>(null)
    var controls by mutableStateOf(true)
    var playerPanel by mutableStateOf<String?>(null)
    /**
     * Measured from construction, so tick's 5-second rule for hiding controls counts from here
     * until interact updates it.
     */
    private var lastInteraction = System.currentTimeMillis()
    var titleUntil by mutableLongStateOf(0L)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var isPlaying by mutableStateOf(false)
    var playbackError by mutableStateOf<String?>(null)
    var tracks by mutableStateOf<List<TrackChoice>>(emptyList())
    var focusNonce by mutableIntStateOf(0)
    val lastFocus = mutableMapOf<Page, String>()
    val focusRoutes = UiFocusRoutes()
    /**
     * Filled lazily by rememberFocus, one requester per key; entries are never removed.
     */
    val focusRequesters = mutableMapOf<String, FocusRequester>()
    var connectionResult by mutableStateOf<ConnectionResult?>(null)
    var cacheBytes by mutableLongStateOf(0L)
    var detailsReturnRevision by mutableIntStateOf(0)
    /**
     * When true, onStop, tick and onCleared skip saving progress.
     */
    var skipPersistence = false
    var editingSource: String? = null
    var networkJob: Job? = null
    private var castJob: Job? = null
    private var detailsJob: Job? = null
    internal var detailSerial = 0
    private var previewJob: Job? = null
    private var searchJob: Job? = null
    private var libraryJob: Job? = null
    private var libraryLoadSerial = 0
    private var indexSerial = 0
    private var guideJob: Job? = null
    internal var guideSerial = 0
    private var sourceSelectionPending = false
    /**
     * Pair whose first value is the draft profile id the PIN was protected for; hasDraftPin
     * compares that id with the current draft.
     */
    internal var draftPinHash: Pair<String, String>? = null
    private var draftPinJob: Job? = null
    /**
     * Draft id the admin agreed to create without an entry PIN, so saveProfileDraft asks only once
     * per draft.
     */
    private var entryPinConsent: String? = null
    /**
     * Set by authorizeAdministrative. Going back to Home, onStop, confirmedExit and
     * closeProfileOperations reset it, so administrative pages ask again afterwards.
     */
    internal var administrativeGranted = false
    /**
     * True when a playing live channel was opened full screen from Live or Sports without
     * restarting; back and stopSession clear it.
     */
    private var liveFull = false
    /**
     * Captured by start when playback leaves a catalog page, so back from the player can reopen
     * that catalog at the title and its focus.
     */
    private var playbackCatalogReturn: Entry? = null
    private var playbackReturnFocus: String? = null
    private var profileEntryJob: Job? = null
    internal var profileEntrySerial = 0
    internal var connectionSerial = 0
    private var playbackConfirmed = false
    /**
     * Snapshot of the recents list and time taken before a start, so rejectRecent can undo a
     * recents entry when playback fails.
     */
    private var recentAttempt: RecentAttempt? = null
    internal var foregroundActive = true
    /**
     * Start time of the current playback; retry counts and the live retry delay are measured from
     * it.
     */
    internal var playbackStartedAt = 0L
    /**
     * Time of the pending seek and the number of restarts tick has made to reach it; tick gives up
     * after 3.
     */
    private var seekSince = 0L
    private var seekRecoveries = 0
    /**
     * Last session episodeEnded acted on, compared by identity, so each session is handled once.
     */
    private var endedSession: Session? = null
    /**
     * Time of the last periodic save in tick; the next save waits more than 15 seconds.
     */
    private var lastSaved = 0L
    private var personReturn: String? = null
    private var personJob: Job? = null
    private var tmdbSyncJob: Job? = null
    internal var tmdbPreparationSerial = 0

    // Buffer durations in ms: min buffer, max buffer, buffer for playback, buffer after rebuffer.
    private val buffer = when (repo.setting("buffer", "Est\u00e1ndar")) {
        "Estable" -> intArrayOf(15000, 45000, 1500, 2500)
        "R\u00e1pido" -> intArrayOf(5000, 30000, 500, 1000)
        else -> intArrayOf(8000, 35000, 750, 1500)
    }
    /**
     * The alternative engine gets this view model, and the player listeners ignore ExoPlayer
     * events while it is active.
     */
    val alternative = AlternativePlayback(this)
    internal val videoCompatibility = VideoCompatibility()
    /**
     * Built once with the buffer durations chosen above, so a changed buffer setting affects only
     * players built by later instances; renderers come from videoCompatibility.
     */
    val player: ExoPlayer = ExoPlayer.Builder(application, videoCompatibility.renderers(application))
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(buffer[0], buffer[1], buffer[2], buffer[3])
                .build()
        )
        .build()
    /**
     * tick asks introGate when the prepared intro may start playing; onStop and confirmedExit
     * reset it.
     */
    private val introGate = IntroGate(0L)
    var introStarted by mutableStateOf(false)
        private set
    /**
     * Cleared in onStop and set in onStart; tick passes it to introGate.
     */
    private var introForeground = true
    /**
     * These helpers receive this view model and viewModelScope, so coroutines they launch there
     * end when the view model is cleared.
     */
    internal val pictures = PlaybackPictures(this, viewModelScope)
    val filters = FilterState(this, viewModelScope)
    val features = AppFeatures(this, viewModelScope)
    /**
     * Starts warming saved views during construction; loadLibrary, applySourceSelection and
     * profile cleanup cancel it.
     */
    private var indexWarmup: Job? = warmSavedViews(viewModelScope)

    /**
     * Read from the family on every access, so it follows the current profile without separate
     * state.
     */
    val profile get() = repo.family.current

    val isAdmin get() = authenticated && profile.admin

    /**
     * Sources the current profile may use, in repository order.
     */
    val permittedSources get() = repo.sources.filter { ProfileRules.sourceAllowed(it.id, profile) }

    /**
     * Keeps the order of permittedSources, filtered to the ids SourceSelection.effective accepts.
     */
    val visibleSources: List<DemoSource>
        get() {
            val permitted = permittedSources
            val effective = SourceSelection.effective(permitted.map(DemoSource::id), selectedSources).toSet()
            return permitted.filter { it.id in effective }
        }

    /**
     * A draft whose id matches managedProfile wins over the stored profile, so edits to an unsaved
     * profile land on the draft.
     */
    val editingProfile: FamilyProfile?
        get() = profileDraft?.takeIf { it.id == managedProfile } ?: repo.family.get(managedProfile)

    val catalog: List<Entry> get() = index.all

    /**
     * Example: with 4 permitted and 2 visible sources it reads "2 selected sources"; with 1
     * visible it is that source's name; with all 4 it is "All my sources".
     */
    val sourceLabel: String
        get() = when {
            visibleSources.isEmpty() -> tr("Ninguna lista seleccionada", "No sources selected")
            visibleSources.size != permittedSources.size ->
                if (visibleSources.size == 1) visibleSources.first().name
                else "${visibleSources.size} " + tr("listas seleccionadas", "selected sources")
            else -> tr("Todas mis listas", "All my sources")
        }

    /**
     * Never true for child profiles or when signed out. With a PIN it needs adultUnlocked; without
     * one the "hide-adult" setting must not be "Activado".
     */
    val adultVisible: Boolean
        get() = authenticated && !profile.child && (if (hasPin) adultUnlocked else setting("hide-adult", "Desactivado") != "Activado")

    val options: Boolean get() = playerPanel != null

    val localeTag: String
        get() = UiLanguages.code(language)

    /**
     * Any language whose code does not start with "es" counts as English.
     */
    val english: Boolean
        get() = !localeTag.startsWith("es")

    /**
     * Runs after every property declared above and before those declared below. It fills browse,
     * applies the theme, registers the player listeners, starts the library load and prepares the
     * intro.
     */
    init {
        // Gives each kind a browse state, so later getValue calls on browse never throw.
        MediaKind.entries.forEach { kind -> browse[kind] = BrowseState() }
        setAppTheme(theme)
        player.addAnalyticsListener(videoCompatibility)
        player.addAnalyticsListener(object : AnalyticsListener {
            // When retryNotice reports a tracked load task as completed, the retry counters shown
            // to the user reset.
            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                info: LoadEventInfo,
                data: MediaLoadData
            ) {
                if (retryNotice.completed(info.loadTaskId)) {
                    pendingRetry = 0
                    retryNumber = 0
                }
            }
        })
        // Each callback returns early while the alternative engine is active, so ExoPlayer events
        // do not touch state the alternative playback is using.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(value: Boolean) {
                if (alternative.active) return
                features.usageSample()
                isPlaying = value
                // Child profiles flush feature data on every play or pause change.
                if (profile.child) {
                    features.flush()
                }
            }

            // The first rendered frame shows the main engine works for this title, so the engine
            // is remembered and the title can enter recents.
            override fun onRenderedFirstFrame() {
                if (alternative.active) return
                pictures.rendered()
                rememberPlaybackEngine("Principal")
                admitRecent()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (alternative.active) return
                // Errors with no session are ignored, except during the intro.
                if (session == null && page != Page.INTRO) return
                // A preview error handled by pictures only stops the loading indicator.
                if (pictures.previewError()) {
                    loadingPlayback = false
                    return
                }
                if (page == Page.INTRO) {
                    finishIntro()
                    status = tr("No se pudo mostrar la introducci\u00f3n.", "Unable to show the intro.")
                    return
                }
                // Any recents entry for the failed title is undone and the pending seek dropped
                // before the error is shown.
                rejectRecent()
                seekTarget = null
                loadingPlayback = false
                // Error codes 4000..4999 are decoding failures.
                playbackError = if (error.errorCode in 4000 until 5000) {
                    tr(
                        "El dispositivo no pudo decodificar este formato de audio o v\u00eddeo.",
                        "The device could not decode this audio or video format."
                    )
                } else {
                    message(error)
                }
                // Controls are shown so the error and its actions can be reached.
                controls = true
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (alternative.active) return
                features.usageSample()
                // The loading indicator shows only while buffering and while pictures is not
                // active.
                loadingPlayback = state == Player.STATE_BUFFERING && !pictures.active
                if (state == Player.STATE_READY) {
                    retryNotice.ready()
                    pendingRetry = 0
                    retryNumber = 0
                }
                if (state == Player.STATE_ENDED && page == Page.INTRO) {
                    finishIntro()
                    return
                }
                // titleUntil is set 3000 ms ahead only on the first READY of each start(), not
                // after later rebuffers.
                if (state == Player.STATE_READY && page != Page.INTRO && !startedTitle) {
                    startedTitle = true
                    titleUntil = System.currentTimeMillis() + 3000
                }
                // On a natural end outside pictures mode, progress is saved as ended before
                // episodeEnded may start the next episode.
                if (state == Player.STATE_ENDED && !pictures.active) {
                    pictures.captureRecent(true)
                    saveProgress(true)
                    controls = true
                    episodeEnded()
                }
            }

            override fun onTracksChanged(value: Tracks) {
                // Only supported audio and text tracks are offered as choices.
                tracks = value.groups.flatMap { group ->
                    (0 until group.length).mapNotNull { track ->
                        if (group.type in listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT) && group.isTrackSupported(track)) {
                            val format = group.getTrackFormat(track)
                            // Example: language "es", no label and MIME "audio/mp4a-latm" give "es
                            // · mp4a-latm"; a track with no language, label or MIME gets an empty
                            // label.
                            val label = listOfNotNull(
                                format.language,
                                format.label ?: format.sampleMimeType?.substringAfter('/')
                            ).joinToString(" \u00b7 ")
                            TrackChoice(label, group.type, group.mediaTrackGroup, track)
                        } else {
                            null
                        }
                    }
                }
            }
        })
        // At construction authenticated is false, so this load prepares the current profile's
        // library in the background but never adopts it; its finally block still sets ready.
        loadLibrary()
        if (page == Page.INTRO) {
            // Picks the intro video by language prefix: "es-MX" gives intro-es.mp4 and "pt-BR"
            // gives intro-base.mp4. playWhenReady stays false, and tick starts playback through
            // introGate.
            val code = localeTag.substringBefore('-')
            val asset = when (code) {
                "es" -> "intro-es.mp4"
                "en" -> "intro-en.mp4"
                else -> "intro-base.mp4"
            }
            player.setMediaItem(MediaItem.fromUri("asset:///$asset"))
            player.playWhenReady = false
            player.prepare()
        }
    }

    /**
     * These properties are initialized only after the init block has run.
     */
    var channelCategoryOrder by mutableStateOf("Default")
    private val progressSummaries = HashMap<String, ProgressSummaryValue>()
    /**
     * Null when no update chooser is open; otherwise the source ids ticked for updating.
     */
    var updateSelection by mutableStateOf<Set<String>?>(null)
    var updateReturnFocus: String? = "settings-update"
    var tmdbSyncMessage by mutableStateOf("")
        internal set
    var tmdbSyncRunning by mutableStateOf(false)
        private set
    var tmdbPreparationOpen by mutableStateOf(false)
    var tmdbPreparationSource by mutableStateOf("All")
    var tmdbPreparationKind by mutableStateOf("All")
    var tmdbPreparationProgress by mutableStateOf(TmdbFilterPreparation.Progress())
        internal set
    var personDetails by mutableStateOf<TmdbService.Person?>(null)
        private set
    var personLoading by mutableStateOf(false)
        private set
    var personError by mutableStateOf("")
        private set
    var personOpen by mutableStateOf(false)
        private set
    var cacheCleaning by mutableStateOf(false)
        internal set
    /**
     * Entries of the form "profileId|groupKey" for child groups added with empty access, waiting
     * for prepareChildSource to fill in generated categories.
     */
    private val pendingChildGroups = mutableSetOf<String>()
    var restrictionFocusReset by mutableIntStateOf(0)

    /**
     * The serial is bumped before the editingProfile check, so even when this returns early an
     * older count can no longer publish its totals.
     */
    internal fun countRestrictions() {
        restrictionCountJob?.cancel()
        // The serial lets the launched count recognise that a newer count has superseded it.
        val serial = ++restrictionCountSerial
        val user = editingProfile ?: return
        val data = restrictionIndices
        restrictionCounting = true
        restrictionCountJob = viewModelScope.launch { countRestrictions(serial, user, data) }
    }

    /**
     * Rejects any pending pairing and sends a CANCEL key-up so a held key is released. Then it
     * bumps the epoch and closes the server.
     */
    fun closeMobileControl() {
        mobilePairRequest?.let { it.server.decidePair(it.ticket, false) }
        mobilePairRequest = null
        mobileKeyDispatch?.invoke("CANCEL", "up")
        mobileEpoch += 1
        mobileControl?.close()
        mobileControl = null
    }

    /**
     * The returned epoch is what the caller hands to retainMobileControl once its server has
     * started.
     */
    fun beginMobileControl(): Long {
        closeMobileControl()
        return mobileEpoch
    }

    // A server started under an older epoch was superseded while it was starting, so it is discarded.
    internal fun retainMobileControl(server: MobileEditorServer, epoch: Long): Boolean {
        if (epoch != mobileEpoch) {
            server.close()
            return false
        }
        mobileControl = server
        return true
    }

    // Internal presentation helpers.

    internal fun detailKey(e: Entry): String {
        // This key indexes details, detailErrors, watchCache and progressSummaries, and is how
        // provider members are compared throughout.
        return ProfileRules.itemKey(e)
    }

    /**
     * Looks up the resolved entry, so for a unified entry the error belongs to the currently
     * preferred provider.
     */
    fun detailError(e: Entry) = detailErrors[detailKey(resolved(e))]

    fun detailLoading(e: Entry) = detailBusy == detailKey(resolved(e))

    /**
     * Empty when the entry belongs to no group in the current library.
     */
    fun providers(e: Entry): List<Entry> = library.group(e)?.members.orEmpty()

    /**
     * Empty when the entry's source is not visible.
     */
    fun sourceName(e: Entry) = visibleSources.firstOrNull { it.id == e.item.sourceId }?.name.orEmpty()

    /**
     * An ungrouped entry is its own provider. Otherwise the stored preference is used, falling
     * back to the group's first member when the preferred one is gone.
     */
    fun selectedProvider(e: Entry): Entry {
        val group = library.group(e) ?: return e
        val current = repo.preferred(group)
        return group.members.firstOrNull { detailKey(it) == current } ?: group.members.first()
    }

    /**
     * Ignores members outside the group and members that cannot play. After storing the preference
     * it resets season and episode, which belonged to the previous provider's episode list.
     */
    fun selectProvider(groupEntry: Entry, member: Entry, play: Boolean = false) {
        val group = library.group(groupEntry) ?: return
        if (group.members.none { detailKey(it) == detailKey(member) } || !canPlay(member)) return
        detailsJob?.cancel()
        repo.prefer(group, member)
        stateRevision++
        season = 1
        episodeChoice = null
        if (play) {
            playEntry(member)
            // Playing a channel from the Live page keeps focus on the preview.
            if (member.item.kind == MediaKind.CHANNEL && page == Page.LIVE) {
                lastFocus[page] = "live-preview"
                focusNonce++
            }
        } else {
            ensureDetails(groupEntry)
        }
    }

    /**
     * Choosing the provider already playing only closes the panel; progress is saved before the
     * preference changes.
     */
    fun changePlaybackProvider(member: Entry) {
        val current = session ?: return
        val group = library.group(current.entry) ?: return
        if (!canPlay(member) || group.members.none { detailKey(it) == detailKey(member) }) return
        if (detailKey(member) == detailKey(current.entry)) {
            closePanel()
            return
        }
        saveProgress()
        repo.prefer(group, member)
        stateRevision++
        if (member.item.kind == MediaKind.SERIES) {
            // For series, playback stops and the series page opens on the group entry so the user
            // picks an episode from the new provider. PLAYER and SERIES pages are removed from the
            // back stack first.
            stopSession()
            backStack.removeAll { it == Page.PLAYER || it == Page.SERIES }
            page = Page.SERIES
            selected = group.entry
            browse[MediaKind.SERIES] = BrowseState("All", selected = group.entry.item.id)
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
        // Sources with no saved count for the kind add 0.
        return visibleSources.sumOf { repo.remote.cache.savedCounts(it.id)[kind] ?: 0 }
    }

    /**
     * Only signed-in users can change the selection. Null ids mean every permitted source, and ids
     * the profile may not use are dropped.
     */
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
        if (ids == null && selectedSources == null) return
        // Example: allowed {a, b, c} with ids {b, x} gives {b}; null ids give {a, b, c}.
        val next = ids?.intersect(allowed.toSet()) ?: allowed.toSet()
        // An unchanged selection is not saved and does not reload the library.
        if (next == selectedSources) return
        selectedSources = next
        repo.setSourceSelection(next)
        sourceSelectionPending = true
        // On the lists page the selection stays pending until applied later.
        if (page != Page.LISTS) applySourceSelection()
    }

    /**
     * Runs once per pending change. It cancels warm-up, favorites, details and search work, resets
     * browse and search state, and reloads the library for the new sources.
     */
    private fun applySourceSelection() {
        if (!sourceSelectionPending) return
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
        // Each kind gets a fresh browse state and none counts as visited, so saved locations are
        // not overwritten with positions from the old sources.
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
        // Sports data is reset so it is rebuilt for the new sources.
        features.events = emptyList()
        features.sportsChannels = emptyMap()
        loadLibrary()
        // Pages that show guide data reload guides for the new sources.
        if (page in listOf(Page.LIVE, Page.SPORTS, Page.GUIDE)) loadSavedGuides()
    }

    /**
     * Toggles one permitted id in the visible set: with {a, b} visible, toggling b gives {a} and
     * toggling c gives {a, b, c}, which selectVisibleSources may still refuse.
     */
    fun toggleVisibleSource(id: String) {
        if (permittedSources.none { it.id == id }) return
        val next = visibleSources.map { it.id }.toMutableSet()
        if (!next.add(id)) next.remove(id)
        selectVisibleSources(next)
    }

    /**
     * A blank id selects every permitted source.
     */
    fun filterSource(id: String) {
        selectVisibleSources(if (id.isBlank()) null else setOf(id))
    }

    /**
     * Adds a permitted source to the current selection only when it is not visible yet.
     */
    fun ensureVisibleSource(id: String) {
        if (visibleSources.any { it.id == id }) return
        if (permittedSources.any { it.id == id }) selectVisibleSources(visibleSources.map { it.id }.toSet() + id)
    }

    fun selectTitle(e: Entry) { features.searchOpened(e); pick(e) }

    /**
     * Returns early when an identical request is already running. Overrides and per-source
     * favorites are read on the calling thread before the rows are built on Dispatchers.Default.
     */
    private fun refreshFavorites() {
        val source = library
        val owner = profile.id
        val attempt = favoriteRevision
        val request = Triple(source, owner, attempt)
        if (favoriteRequest == request && favoriteJob?.isActive == true) return
        favoriteJob?.cancel()
        favoriteRequest = request
        val overrides = repo.favoriteSnapshot()
        val providers = visibleSources.associate { it.id to repo.favorites(it.id).toSet() }
        favoriteJob = viewModelScope.launch {
            val rows = withContext(Dispatchers.Default) {
                refreshFavoritesRows(source, overrides, providers)
            }
            // The rows are dropped if the library instance, profile or favorites revision changed
            // while they were being built.
            if (library !== source || profile.id != owner || favoriteRevision != attempt) return@launch
            favoriteRows = rows
            favoriteRowsLibrary = source
            favoriteRowsProfile = owner
            favoriteRowsRevision = attempt
            // Bumping stateRevision makes readers of favorites() read again and see the new rows.
            stateRevision += 1
        }
    }

    /**
     * Starts a refresh when the cache is stale, but still returns the cached rows while library
     * and profile match. A toggle therefore shows its patched rows until the refresh lands;
     * otherwise the result is an empty list.
     */
    fun favorites(): List<Entry> {
        // Read so callers observe state revision changes.
        stateRevision
        if (favoriteRowsLibrary !== library || favoriteRowsProfile != profile.id ||
            favoriteRowsRevision != favoriteRevision) refreshFavorites()
        return if (favoriteRowsLibrary === library && favoriteRowsProfile == profile.id)
            favoriteRows else emptyList()
    }

    fun posterEntry(e: Entry): Entry {
        // Non-unified entries use their own poster. Unified ones use the resolved provider's
        // image, else the first provider with an image, else the resolved entry.
        if (e.item.sourceId != "@unified") return e
        val resolved = resolved(e)
        if (!resolved.image.isNullOrBlank()) return resolved
        return providers(e).firstOrNull { !it.image.isNullOrBlank() } ?: resolved
    }

    fun frameTitle(entry: Entry): FrameTitle? {
        // Channels and entries outside any group have no frame title.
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
        // A cache hit needs the same resolved instance (===), state revision and profile, so new
        // details or any state change recompute the status.
        watchCache[key]?.takeIf {
            it.entry === resolved && it.revision == stateRevision && it.profile == profile.id
        }?.let { return it.status }
        // A series status combines every episode's progress with whether any member of its group
        // is in its source's recents.
        val status = if (resolved.item.kind == MediaKind.SERIES) {
            val marks = resolved.episodes.map { episodeProgress(resolved, it) }
            WatchStates.series(marks, library.group(entry)?.stateMembers?.any { it.item.id in repo.recents(it.item.sourceId) } == true)
        } else WatchStates.movie(progress(entry))
        // Cleared wholesale once it holds more than 256 statuses.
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
        // Example: IN_PROGRESS with percent 40, total 10 and 4 watched gives "In progress · 40% ·
        // 4/10 eps.". The percent is left out for PENDING or when null, and the episode count when
        // total is 0.
        return base +
            (status.takeIf { it.phase != WatchPhase.PENDING }?.percent?.let { " · $it%" } ?: "") +
            (if (status.total > 0) " · ${status.watched}/${status.total} ${tr("ep.", "eps.")}" else "")
    }

    /**
     * Null when the entry has no group in the current library.
     */
    fun featureRef(e: Entry) = library.group(e)?.let {
        TitleRef(
            it.entry.item.id, it.entry.item.kind, it.entry.item.title,
            it.stateMembers.map(ProfileRules::itemKey).toSet(),
        )
    }

    /**
     * Tries the reference id, then each alias through memberGroups. The result must match the kind
     * and be playable, otherwise the result is null.
     */
    fun featureEntry(ref: TitleRef) = (index.byId[ref.id]
        ?: ref.aliases.firstNotNullOfOrNull { library.memberGroups[it]?.let(index.byId::get) })
            ?.takeIf { it.item.kind == ref.kind && canPlay(it) }

    /**
     * Only playable entries are stored; the revision bump refreshes readers.
     */
    fun acceptDetails(e: Entry) { if (canPlay(e)) { details[detailKey(e)] = e; stateRevision += 1 } }

    /**
     * Opens the reminder at once when signed in. Otherwise it returns to the profile list and
     * stores the id again after switchProfile, so the id is still set whatever that cleanup did.
     */
    fun notification(id: String) {
        features.pendingNotification = id
        if (authenticated) features.store.reminders(profile.id).find { it.id == id }?.let {
            return features.openReminder(it)
        }
        switchProfile(); features.pendingNotification = id
    }

    // --- Top navigation ---------------------------------------------------
    fun menuAction() {
        // Home opens settings unless the profile is a child, and the guide sets a reminder. A
        // selected title on a title page opens its actions; everything else opens search.
        when {
            page == Page.HOME -> if (!profile.child) navigate(Page.SETTINGS)
            page == Page.GUIDE -> remindGuideSelection()
            else -> {
                val e = selected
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

    /**
     * Points the catalog of the entry's kind at its group entry, choosing a category, row index
     * and focus key, so returning from the player lands on that title.
     */
    internal fun restorePlaybackCatalog(entry: Entry) {
        val group = library.group(entry) ?: return
        val primary = group.entry ?: return
        val kind = primary.item.kind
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
        // Rows are built the same way filtered() builds them, so the stored index matches the list
        // on screen.
        val rows =
            when (category) {
                "Latest" -> index.latest(kind, setting("latest-limit", "100").toIntOrNull() ?: 100)
                "Recent" -> recent(kind, 100)
                "Favorites" -> favorites().filter { it.item.kind == kind }
                else -> index.rows(kind, category, old.sort)
            }
        // An entry not found in the rows keeps index 0.
        val row = rows.indexOfFirst { it.item.id == primary.item.id }.coerceAtLeast(0)
        browse[kind] = BrowseState(category, old.sort, primary.item.id, row)
        browseVisited += kind
        selected = primary
        lastFocus[kindPage(kind)] = "entry-${primary.item.id}"
        // Bumped so observers can tell the catalog was re-pointed.
        detailsReturnRevision++
    }

    /**
     * Bumping indexSerial stops an in-flight rebuildIndex from overwriting this library. The
     * selection and search results are remapped by id, and ids missing from the new index are
     * dropped.
     */
    private fun adoptLibrary(next: UnifiedLibrary) {
        indexSerial++
        favoriteJob?.cancel()
        favoriteJob = null
        favoriteRequest = null
        favoriteRowsLibrary = null
        favoriteRows = emptyList()
        library = next
        index = next.index
        selected = selected?.let { next.index.byId[it.item.id] }
        searchBase = searchBase.mapNotNull { next.index.byId[it.item.id] }
        watchCache.clear()
        filteredResults.clear()
        filteredCacheKey = ""
        sourceRevision++
        libraryLoading = false
        libraryLoadError = null
        libraryLoadMessage = ""
        ready = true
    }

    /**
     * playbackConfirmed is set even for previews, so promotePreview can admit the title later.
     * Recents are written once per attempt and only for the profile that started it.
     */
    private fun admitRecent() {
        val active = session ?: return
        if (pictures.active) return
        playbackConfirmed = true
        if (active.preview || !ProfileRules.recentAllowed(active.entry, profile, adultVisible)) return
        val attempt = recentAttempt ?: return
        if (attempt.marked || attempt.profile != profile.id) return
        repo.recent(active.entry.item.id, active.entry.item.sourceId)
        attempt.marked = true
        frameTitle(active.entry)?.also { runtime.frames.touch(profile.id, it) }
        stateRevision++
    }

    /**
     * Restores the recents list and time captured at start, but only when this attempt added the
     * entry for the current profile.
     */
    private fun rejectRecent() {
        val attempt = recentAttempt ?: return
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

    /**
     * Prefers the member watched most recently, else the preferred provider, and always resumes
     * from saved progress.
     */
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

    /**
     * Returns the Spanish or English text for the current language.
     */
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
        // Spanish uses SafeNetwork's messages; the code below only selects English text.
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
                error is IllegalArgumentException -> "Check the entered values and the provider response."
                else -> "Unable to complete this operation. Check your network, account and source."
            }
        // Both arguments are the same English text, so the result is that text whatever the
        // language.
        return tr(text, text)
    }

    fun kindPage(kind: MediaKind): Page =
        when (kind) {
            MediaKind.CHANNEL -> Page.LIVE
            MediaKind.MOVIE -> Page.MOVIES
            MediaKind.SERIES -> Page.SERIES
        }

    private fun saveBrowseLocations() {
        // Nothing is saved while signed out, while loading or with a pending source change, so
        // half-built browse state is not written.
        if (!authenticated || libraryLoading || sourceSelectionPending) return
        val allowedSources = visibleSources.map { it.id }.toSet()
        browseVisited.forEach { kind ->
            val state = browse[kind] ?: return@forEach
            repo.saveLocation(
                kind,
                CatalogLocation(state.category, state.sort, state.selected, state.index),
                allowedSources,
            )
        }
    }

    /**
     * Restores the saved category, sort and title for a kind. The callback accepts a saved title
     * only if it still exists, has this kind and belongs to the saved category.
     */
    private fun restoreBrowse(kind: MediaKind) {
        // Channel category order goes back to default each time Live is entered.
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
        // Season starts at the selected title's first episode season, or 1.
        season = selected?.let { resolved(it).episodes.firstOrNull()?.season } ?: 1
        // Focus goes to the saved title when there is one, else to its category.
        lastFocus[kindPage(kind)] = saved.title?.let { "entry-$it" } ?: "category-$kind-${saved.category}"
    }

    fun navigate(target: Page) {
        // Navigation is blocked while catalogs update.
        if (updatingCatalogs) return
        if (target != page) pauseTmdbPreparation()
        // Administrative pages need the Principal grant; navigate runs again once
        // authorizeAdministrative calls back.
        if (isAdmin && target in setOf(Page.PROFILE_SETTINGS, Page.PROFILE_CREATE, Page.RESTRICTIONS, Page.PROFILE_SOURCES, Page.WIZARD) && !administrativeGranted) {
            authorizeAdministrative { navigate(target) }
            return
        }
        // Leaving a parental editor page goes through features.parental.leave, which calls
        // navigate again.
        if (page != target && features.parental.editor != null && page in setOf(Page.KIDS_PLAN, Page.PROFILE_PREFERENCES)) {
            features.parental.leave { navigate(target) }
            return
        }
        // Browse positions are saved before any page change.
        if (page != target) saveBrowseLocations()
        // A profile whose access is not allowed is sent to the kids lock page.
        if (authenticated && !features.access().allowed && target !in setOf(Page.KIDS_LOCK, Page.PROFILES)) { page = Page.KIDS_LOCK; return }
        // Signed-out users can reach only the intro and profile pages.
        if (!authenticated && target !in setOf(Page.INTRO, Page.PROFILES)) return
        // Los perfiles no administradores no acceden a administración,
        // ajustes de perfil ni plan diario.
        if (!isAdmin && target in setOf(Page.PROFILE_SETTINGS, Page.RESTRICTIONS, Page.WIZARD, Page.PROFILE_CREATE, Page.AVATARS, Page.PROFILE_SOURCES, Page.KIDS_PLAN, Page.CAPTIONS, Page.PROFILE_PREFERENCES)) return
        // Child profiles reach Sports only when sportsEnabled is set.
        if (target == Page.SPORTS && profile.child && !profile.sportsEnabled) {
            status = tr("Deportes no está habilitado para este perfil.", "Sports is not enabled for this profile.")
            return
        }
        // The guards above still run when the target is the current page; only here is a same-page
        // navigation dropped.
        if (target == page) return
        // Leaving My sources applies a pending selection.
        if (page == Page.LISTS) applySourceSelection()
        if (page == Page.FILTER && target == Page.TITLE_DETAILS)
            selected?.let { lastFocus[Page.FILTER] = "filter-entry-${it.item.id}" }
        // Each of these targets opens with a fixed first focus key.
        if (target == Page.HOME) { homeKind = MediaKind.CHANNEL; lastFocus[Page.HOME] = "home-CHANNEL" }
        if (target == Page.PROFILE_SETTINGS) lastFocus[target] = "manage-principal"
        if (target == Page.SETTINGS) { settingsSection = "General"; lastFocus[target] = "settings-General" }
        if (target == Page.SPORTS) lastFocus[target] = "sport-FOOTBALL"
        if (target == Page.GUIDE) { guidePosition.channel = null; guidePosition.time = null; lastFocus[target] = "guide-now" }
        // With 3 or fewer permitted sources focus starts on "sources-all", else on the first
        // source's row.
        if (target == Page.LISTS) lastFocus[target] = if (permittedSources.size <= 3) "sources-all" else "source-row-${permittedSources.firstOrNull()?.id}"
        if (target == Page.FAVORITES) lastFocus[target] = "search-total"
        if (target == Page.COLLECTIONS) lastFocus[target] = "collections-create"
        // Leaving Live or Sports for anything but the player stops live playback.
        if (page in listOf(Page.LIVE, Page.SPORTS) && target != Page.PLAYER && session?.live == true) stopSession()
        // Any navigation cancels a pending preview and stops a playing one.
        previewJob?.cancel(); if (session?.preview == true) stopSession(); detailsJob?.cancel()
        if (page == Page.PLAYER) stopSession()
        // These top-level pages reset the stack to Home. Otherwise the current page is pushed
        // unless it is the player, so back never returns into the player.
        if (target in listOf(Page.FAVORITES, Page.REMINDERS, Page.STATS, Page.COLLECTIONS, Page.FILTER)) { backStack.clear(); backStack += Page.HOME }
        else if (page != Page.PLAYER) backStack += page
        page = target
        if (target in listOf(Page.LIVE, Page.SPORTS, Page.GUIDE)) loadSavedGuides()
        // Catalog pages restore the saved browse location of their kind.
        if (target in listOf(Page.LIVE, Page.MOVIES, Page.SERIES)) restoreBrowse(when (target) {
            Page.LIVE -> MediaKind.CHANNEL
            Page.MOVIES -> MediaKind.MOVIE
            else -> MediaKind.SERIES
        })
        focusNonce++
    }

    /**
     * Each call closes one layer, from the innermost overlay outwards, and returns true. It
     * returns false only on the profile page and on Home, so the caller can treat back there as
     * leaving.
     */
    fun back(): Boolean {
        // During a catalog update, back toggles the cancel confirmation.
        if (updatingCatalogs) {
            if (confirmation != null) confirmation = null else askCancelCatalogUpdate()
            return true
        }
        // Back closes the TMDB preparation panel only when nothing else is open over it.
        if (tmdbPreparationOpen && page == Page.SETTINGS && settingsSection == "Metadata" && choicePicker == null && edit == null && confirmation == null && notice == null) {
            pauseTmdbPreparation()
            tmdbPreparationOpen = false
            lastFocus[page] = "tmdb-prepare-open"; focusNonce++
            return true
        }
        if (personOpen) { closePerson(); return true }
        if (mobilePairRequest != null) {
            mobilePairRequest?.let { it.server.decidePair(it.ticket, false) }
            mobilePairRequest = null
            return true
        }
        if (settingsWindow != null) { closeSettingsWindow(); return true }
        if (childReview.prompt != null) { childReview.dismiss(); return true }
        if (features.parental.exitAsk) { features.parental.exitAsk = false; return true }
        if (features.parental.editor?.copyOpen == true) { features.parental.editor?.copyOpen = false; return true }
        if (features.parental.editor?.range != null) { features.parental.editor?.range = null; return true }
        if (features.parental.grantOwner != null && edit == null && confirmation == null) { features.parental.grantOwner = null; return true }
        if (features.parental.editor != null && page in setOf(Page.KIDS_PLAN, Page.PROFILE_PREFERENCES) && edit == null && confirmation == null && choicePicker == null) {
            features.parental.leave { back() }; return true
        }
        // Cancelling a profile entry bumps the serial so the entry job does not commit.
        if (profileEntering) { profileEntryJob?.cancel(); profileEntrySerial++; profileEntering = false; focusNonce++; return true }
        // Browse positions are saved before any of the steps below can return.
        if (page in listOf(Page.LIVE, Page.MOVIES, Page.SERIES)) saveBrowseLocations()
        if (page == Page.PLAYER && playerPanel != null) { closePanel(); return true }
        if (features.reminderDraft != null) { features.reminderDraft = null; return true }
        if (features.actionTitle != null) { features.actionTitle = null; return true }
        if (features.collectionTarget != null) { features.collectionTarget = null; return true }
        if (features.updateReport != null) { closeUpdateReport(); return true }
        if (page == Page.KIDS_LOCK) { switchProfile(); return true }
        if (updateSelection != null) { updateSelection = null; return true }
        if (choicePicker != null) { dismissChoice(); return true }
        if (notice != null) { notice = null; return true }
        if (page == Page.RESTRICTIONS && restrictionTitles) { closeRestrictionTitles(); return true }
        if (sourcePicker) { sourcePicker = false; return true }
        if (edit != null) { edit = null; return true }
        if (confirmation != null) { confirmation = null; return true }
        if (page == Page.INTRO) { finishIntro(); return true }
        if (page == Page.PROFILES) return false
        if (playerPanel != null) { closePanel(); return true }
        // The first back on the player hides the controls; the next one leaves.
        if (page == Page.PLAYER && controls && playbackError == null) { controls = false; focusNonce++; return true }
        if (page == Page.SEARCH) {
            var fallback = lastFocus[page].orEmpty()
            // Con el foco fuera de los controles de búsqueda, «Atrás» lo
            // devuelve a la categoría actual o al resumen.
            if (!fallback.startsWith("search-") && searchBase.isNotEmpty()) {
                lastFocus[page] = searchGroup?.takeIf { it != "All" }?.let { "search-category-$it" }
                    ?: if (searchType != null) "search-cat-all" else "search-total"
                focusNonce++
                return true
            }
            // Después se quita el filtro de tipo, salvo si la búsqueda tiene
            // un tipo fijado.
            if (searchType != null && searchKind == null) {
                val previous = searchType
                searchType = null
                searchGroup = null
                selected = null
                episodeChoice = null
                lastFocus[page] = "search-kind-$previous"
                focusNonce++
                return true
            }
        }
        // Focus outside the settings menu returns to the current section entry first. focusRoutes
        // moves it when it can, else a new focus pass is requested.
        if (page == Page.SETTINGS) {
            val current = lastFocus[page]
            if (current != null && !current.startsWith("settings-") && !current.startsWith("header-")) {
                val option = "settings-$settingsSection"
                lastFocus[page] = option
                if (!focusRoutes.request(option)) focusNonce++
                return true
            }
        }
        // On Filter, focus moves from a result back to the kind row.
        if (page == Page.FILTER) {
            val current = lastFocus[page]
            if (!current.isNullOrBlank() && current.startsWith("filter-entry-")) {
                lastFocus[page] = "filter-kind-${filters.kind}"
                if (!focusRoutes.request("filter-results")) focusNonce++
                return true
            }
        }
        // In the guide, focus on a channel or programme goes back to "now" first.
        if (page == Page.GUIDE) {
            val current = lastFocus[page]
            if (!current.isNullOrBlank() && (current.startsWith("guide-channel-") || current.startsWith("guide-program-"))) {
                lastFocus[page] = "guide-now"
                focusNonce++
                return true
            }
        }
        if (page == Page.LISTS) applySourceSelection()
        // These pages go straight to Home, clearing the stack and the administrative grant.
        if (page in listOf(Page.SETTINGS, Page.LISTS, Page.COLLECTIONS, Page.REMINDERS, Page.STATS, Page.PROFILE_SETTINGS, Page.GUIDE, Page.SPORTS, Page.FAVORITES, Page.FILTER)) {
            backStack.clear(); administrativeGranted = false
            if (session?.live == true) stopSession()
            page = Page.HOME; homeKind = MediaKind.CHANNEL; lastFocus[page] = "home-CHANNEL"; focusNonce++
            return true
        }
        // A new source's wizard steps back to the type choice; while a source is being edited,
        // back leaves the wizard.
        if (page == Page.WIZARD && wizardStep > 0 && editingSource == null) {
            wizardStep = 0
            lastFocus.remove(page); focusNonce++; return true
        }
        // Leaving profile creation discards the draft, its PIN and child review.
        if (page == Page.PROFILE_CREATE && profileDraft != null) {
            draftPinHash = null; profileDraft = null; childReview.reset()
            managedProfile = "principal"
        }
        if (page == Page.WIZARD) networkJob?.cancel()
        detailsJob?.cancel()
        val playbackEntry = playbackCatalogReturn.takeIf { page == Page.PLAYER }
        // A live player opened from Live, Sports or Home returns to that
        // page's preview instead of stopping playback.
        if (page == Page.PLAYER) {
            // The page below the player decides whether live playback may continue as a preview
            // there.
            val returnPage = backStack.lastOrNull() ?: Page.HOME
            val liveOrigin = session?.live == true && returnPage in listOf(Page.LIVE, Page.SPORTS, Page.HOME)
            // Errors, loading and non-live playback stop the session on leaving the player.
            if (!liveOrigin || playbackError != null || loadingPlayback) {
                detailsJob?.cancel(); detailSerial++; detailBusy = null; stopSession()
            } else {
                liveFull = false; page = backStack.removeAt(backStack.lastIndex)
                if (page == Page.HOME) {
                    // Home reanuda con el foco en el preview.
                    session = session?.copy(preview = true)
                    homeKind = MediaKind.CHANNEL
                    lastFocus[page] = "home-preview"
                } else {
                    lastFocus[page] = if (page == Page.SPORTS) "sports-preview" else "live-preview"
                }
                controls = false; focusNonce++
                return true
            }
        }
        // Search always returns to Home.
        if (page == Page.SEARCH) { backStack.clear(); page = Page.HOME; homeKind = MediaKind.CHANNEL; lastFocus[page] = "home-CHANNEL"; focusNonce++; return true }
        // Back on Home is not handled; the administrative grant is dropped first.
        if (page == Page.HOME) { administrativeGranted = false; return false }
        val playbackOrigin = (if (page == Page.PLAYER) playbackReturnFocus else null)
        // PLAYER entries on the stack are skipped so back does not land on a stopped player.
        while (backStack.lastOrNull() == Page.PLAYER) backStack.removeAt(backStack.lastIndex)
        if (page in listOf(Page.LIVE, Page.SPORTS) && session?.live == true) stopSession()
        page = if (backStack.isEmpty()) Page.HOME else backStack.removeAt(backStack.lastIndex)
        // Returning to the catalog of the played title restores it at that title; other pages get
        // the focus captured before playback.
        if (playbackEntry != null && page == kindPage(playbackEntry.item.kind)) {
            restorePlaybackCatalog(playbackEntry)
        } else if (playbackOrigin != null && page != Page.HOME) {
            lastFocus[page] = playbackOrigin
        }
        if (page == Page.HOME) { homeKind = MediaKind.CHANNEL; lastFocus[Page.HOME] = "home-CHANNEL" }
        focusNonce++
        return true
    }

    /**
     * Re-reads the library.
     */
    fun reloadLibrary() = loadLibrary()

    /**
     * Loads the library for the visible sources. A fully cached set can be adopted at once from
     * runtime.libraries.peek. Otherwise a background job prepares it, and only the newest load,
     * still current and for the same signed-in profile, is adopted.
     */
    private fun loadLibrary() {
        // A profile whose access is not allowed goes to the lock page, and any load in flight is
        // made stale.
        if (authenticated && !features.access().allowed) {
            libraryJob?.cancel()
            libraryLoadSerial++
            libraryLoading = false
            page = Page.KIDS_LOCK
            return
        }
        libraryJob?.cancel()
        indexWarmup?.cancel()
        val serial = ++libraryLoadSerial
        val sourceIds = visibleSources.map { it.id }
        // Only the visible sources' cached data is kept for this view.
        repo.remote.retainForView(sourceIds.toSet())
        if (authenticated) {
            val sourceData = sourceIds.associateWith {
                repo.remote.cache.catalogs[it].orEmpty()
            }
            // A fully cached catalog set can be shown at once without a background load.
            if (sourceIds.all(repo.remote.cache.complete::contains)) {
                runtime.libraries.peek(
                    sourceData,
                    profile,
                    adultVisible,
                    sourceFilter.takeIf(sourceIds::contains),
                )?.let { next ->
                    adoptLibrary(next)
                    features.refreshSports()
                    loadSavedGuides()
                    features.pendingNotification?.let { notificationId ->
                        features.store.reminders(profile.id).find { it.id == notificationId }?.let {
                            if (page == Page.HOME) features.openReminder(it)
                        }
                    }
                    return
                }
            }
        }
        libraryLoading = true
        libraryLoadError = null
        libraryLoadMessage = tr("Abriendo tu biblioteca…", "Opening your library…")
        libraryJob = viewModelScope.launch {
            try {
                val owner = profile
                val job = runtime.localLibrary.prepare(
                    sourceIds,
                    owner,
                    if (authenticated) adultVisible else !owner.child &&
                        !hasPin &&
                        repo.profileSetting(owner.id, "hide-adult", "Desactivado") != "Activado",
                    sourceFilter.takeIf(sourceIds::contains),
                )
                val prepared = job.await()
                ensureActive()
                // A newer load started meanwhile, so this result is discarded.
                if (serial != libraryLoadSerial) return@launch
                if (authenticated && owner == profile &&
                    runtime.localLibrary.current(prepared)
                ) {
                    adoptLibrary(prepared.library)
                    features.refreshSports()
                    loadSavedGuides()
                }
            } catch (error: CancellationException) {
                // A cancelled load reports no error.
            } catch (error: Exception) {
                // Only the newest load reports an error or clears the loading state.
                if (serial == libraryLoadSerial) {
                    libraryLoadError = message(error)
                    status = libraryLoadError.orEmpty()
                }
            } finally {
                if (serial == libraryLoadSerial) {
                    ready = true
                    libraryLoading = false
                    libraryLoadMessage = ""
                }
            }
        }
    }

    /**
     * On Guide and Sports the whole section source is loaded; elsewhere only the source of the
     * playing live channel or the focused entry. Without a source it returns before changing
     * guideLoading.
     */
    fun loadSavedGuides(focusedEntry: Entry? = null) {
        if (updatingCatalogs) return
        guideJob?.cancel()
        val serial = ++guideSerial
        val owner = profile.id
        val full = page in setOf(Page.GUIDE, Page.SPORTS)
        val live = session?.takeIf(Session::live)
        val entry = live?.entry ?: focusedEntry
        val source = (if (full) sectionSource(page) else entry?.item?.sourceId) ?: return
        // guideLoading turns on only when the cache lacks the guide data needed.
        val pending = if (full) {
            source !in repo.remote.cache.guideReady
        } else if (entry != null) {
            !repo.remote.cache.guideChannelReady(entry)
        } else {
            false
        }
        guideLoading = pending
        guideJob = viewModelScope.launch { loadSavedGuides(source, entry, full, owner, serial) }
    }

    /**
     * Rebuilds the library and favorites rows from snapshotted inputs on localLibraryDispatcher.
     * The result applies only if no newer rebuild or adoption bumped indexSerial and the profile
     * and sign-in state are unchanged.
     */
    suspend fun rebuildIndex() {
        val token = ++indexSerial; val profile = profile; val authenticated = authenticated; val adultVisible = adultVisible; val sourceFilter = sourceFilter
        val effective = sourceFilter.takeIf { id -> visibleSources.any { it.id == id } }; val sources = visibleSources.map { it.id }; val localRevision = favoriteRevision
        val favorites = repo.favoriteSnapshot(); val favoritesPerSource = visibleSources.associate { it.id to repo.favorites(it.id).toSet() }
        // Only a signed-in rebuild shows the loading state.
        if (authenticated) libraryLoading = true
        // Drop a saved source filter whose source is no longer visible.
        if (sourceFilter.isNotBlank() && effective == null) { this.sourceFilter = ""; repo.setting("source-filter", "", true) }
        try {
            val unified = withContext(localLibraryDispatcher) { rebuildNext(authenticated, sources, profile, adultVisible, effective) }
            val projected = withContext(localLibraryDispatcher) {
                refreshFavoritesRows(unified, favorites, favoritesPerSource)
            }
            // A superseded or cross-profile result is discarded here; the finally block still
            // runs.
            if (token != indexSerial || profile.id != this@DemoViewModel.profile.id || authenticated != this@DemoViewModel.authenticated) return
            favoriteJob?.cancel(); favoriteJob = null; favoriteRequest = null
            // Favorites rows are replaced together with the library they were built from, so
            // favorites() uses them without another refresh.
            favoriteRows = projected; favoriteRowsLibrary = unified
            favoriteRowsProfile = profile.id; favoriteRowsRevision = localRevision
            library = unified
            index = unified.index
            watchCache.clear()
            searchBase = searchBase.mapNotNull { old -> unified.index.byId[old.item.id] }
            filteredResults.clear(); filteredCacheKey = ""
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

    /**
     * Ignored when signed out. Only admins may change the update interval, the TMDB switch and
     * adult hiding.
     */
    fun setSetting(key: String, value: String) {
        if (!authenticated) return
        if (!isAdmin && key in setOf("update-days", "tmdb-enabled", "hide-adult")) return
        repo.setting(key, value, true)
        if (key == "language") language = value
        if (key == "theme") { theme = value; setAppTheme(value, profile.child) }
        // The revision bump makes setting() readers read again; clearing filteredCacheKey forgets
        // the cached key.
        stateRevision++
        filteredCacheKey = ""
    }

    /**
     * "Latest" is applied from a coroutine and other categories apply at once; both pass the index
     * and profile captured here.
     */
    fun category(kind: MediaKind, value: String) {
        val snapshot = index; val owner = profile.id
        if (value == "Latest") viewModelScope.launch { categoryApplyBlock(snapshot, kind, owner, value) }
        else categoryApply(owner, snapshot, kind, value)
    }

    internal fun categoryApply(owner: String, snapshot: CatalogIndex, kind: MediaKind, value: String) {
        // Dropped when the profile or index changed since the call; choosing the current category
        // again only moves focus.
        if (owner == profile.id && snapshot === index) { if (browse[kind]?.category == value) { lastFocus[page] = "category-$kind-$value"; return }; browse[kind] = BrowseState(value); selected = null; episodeChoice = null; season = 1; lastFocus[page] = "category-$kind-$value" }
    }

    /**
     * Cycles Default → A–Z → Z–A → Default. From "Z–A" (index 2) the next is options[3 % 3] =
     * "Default", and an unknown sort (index -1) also gives "Default".
     */
    fun sortCatalog(kind: MediaKind) { val state = browse.getValue(kind); val options = listOf("Default", "A\u2013Z", "Z\u2013A"); val updated = options[(options.indexOf(state.sort) + 1) % options.size]
        val snapshot = index; val profileId = profile.id
        // The rows are computed off the main thread before the new sort is stored.
        viewModelScope.launch { sortCatalogUpdate(profileId, snapshot, kind, state, updated) }
    }

    fun filtered(kind: MediaKind): List<Entry> {
        val state = browse.getValue(kind)
        // Example key "3|MOVIE|Action|A–Z|12"; a source change, browse change or state revision
        // bump produces a new key.
        val key = "$sourceRevision|$kind|${state.category}|${state.sort}|$stateRevision"
        // Reuse the list built for the same sources, browse state and settings.
        filteredResults[key]?.let { return it }
        val raw = when (state.category) {
            "Latest" -> index.latest(kind, setting("latest-limit", "100").toIntOrNull() ?: 100)
            "Favorites" -> favorites().filter { it.item.kind == kind }
            "Recent" -> recent(kind, 100)
            else -> index.rows(kind, state.category, state.sort)
        }
        // Only the three special categories are sorted here; other categories pass the sort to
        // index.rows.
        val result = if (state.category !in setOf("Latest", "Favorites", "Recent") || state.sort == "Default") raw
            else raw.sortedWith(if (state.sort == "Z\u2013A") compareByDescending<Entry> { it.item.title } else compareBy<Entry> { it.item.title })
        // Cleared wholesale once it holds more than 40 lists.
        if (filteredResults.size > 40) filteredResults.clear()
        filteredResults[key] = result
        return result
    }

    /**
     * Focuses the saved selection, else the non-preview title of this kind now playing, else the
     * first row. An empty list leaves focus unchanged.
     */
    fun focusFirstCatalog(kind: MediaKind) {
        val items = filtered(kind)
        val current = session?.takeIf { !it.preview && it.entry.item.kind == kind }
            ?.let { library.group(it.entry)?.entry }
        val selectedId = browse[kind]?.selected
        val first = items.firstOrNull { it.item.id == selectedId }
            ?: current?.takeIf { p -> items.any { it.item.id == p.item.id } }
            ?: items.firstOrNull() ?: return
        // The browse index is stored so the catalog reopens at this row.
        val index = items.indexOfFirst { it.item.id == first.item.id }.coerceAtLeast(0)
        browse[kind] = browse.getValue(kind).copy(index = index)
        pick(first, index)
        lastFocus[page] = "entry-${first.item.id}"
        focusNonce++
    }

    /**
     * Always focuses the first result and resets searchIndex.
     */
    fun focusFirstSearch(favorites: Boolean = false) {
        val items = if (favorites) favorites().filter { favoriteKind == null || it.item.kind == favoriteKind } else searchResults()
        val first = items.firstOrNull() ?: return
        searchIndex = 0
        pick(first)
        lastFocus[page] = "result-${first.item.id}"
        focusNonce++
    }

    /**
     * Keeps the selection if it has this kind and is in the list; otherwise returns the first
     * item, or null for an empty list.
     */
    fun current(kind: MediaKind, items: List<Entry>): Entry? {
        val saved = selected
        if (saved != null && saved.item.kind == kind) {
            val index = browse[kind]?.index ?: 0
            val focused = items.getOrNull(index)
            if (focused?.item?.id == saved.item.id || items.any { it.item.id == saved.item.id }) return saved
        }
        return items.firstOrNull()
    }

    /** Details for the entry's selected provider, from loaded details or the remote cache. */
    fun resolved(entry: Entry): Entry {
        // Unified entries resolve to their preferred provider, and loaded details win over the
        // remote cache.
        val source = if (entry.item.sourceId == "@unified") selectedProvider(entry) else entry
        return details[detailKey(source)] ?: repo.remote.cache.resolved(source)
    }

    fun pick(entry: Entry, index: Int = 0, loadDetails: Boolean = true) {
        // Picking without details cancels any details load and clears the busy mark.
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
        // The catalog position is stored only when the page is the entry's catalog.
        if (page == kindPage(entry.item.kind)) browse[entry.item.kind] = browse.getValue(entry.item.kind).copy(selected = entry.item.id, index = index)
        // Season starts at the first episode's season, or 1.
        season = resolved(entry).episodes.firstOrNull()?.season ?: 1
        if (loadDetails) ensureDetails(entry)
    }

    fun isFavorite(entry: Entry): Boolean {
        stateRevision
        val group = library.group(entry) ?: return false
        // A group-wide override wins over per-source favorites.
        repo.favoriteOverride(group)?.let { return it }
        return group.stateMembers.any { repo.favorites(it.item.sourceId).contains(it.item.id) }
    }

    fun toggleFavorite(entry: Entry) {
        // Only playable titles can be toggled.
        if (!canPlay(entry)) return
        val group = library.group(entry) ?: return
        val value = !isFavorite(entry)
        repo.setFavorite(group, value)
        favoriteRevision++
        // Update the cached favorites rows in place instead of rebuilding them.
        if (favoriteRowsLibrary === library && favoriteRowsProfile == profile.id) {
            favoriteRows = if (value) {
                if (favoriteRows.any { it.item.id == group.entry.item.id }) favoriteRows else favoriteRows + group.entry
            } else favoriteRows.filterNot { it.item.id == group.entry.item.id }
        }
        refreshFavorites()
        stateRevision++
        status = if (page == Page.FILTER) "" else if (value) tr("Agregado a favoritos", "Added to favorites") else tr("Quitado de favoritos", "Removed from favorites")
        // On a favorites listing focus is cleared, since the toggled title may have left the list.
        if (page == Page.FAVORITES || (page == kindPage(entry.item.kind) && browse[entry.item.kind]?.category == "Favorites")) {
            lastFocus.remove(page)
            focusNonce++
        }
    }

    /**
     * Merges each visible source's recents, newest first by saved time with list rank breaking
     * ties. Each maps to its group entry, adult titles and repeated groups are dropped, and the
     * first limit of the kind are kept.
     */
    fun recent(kind: MediaKind, limit: Int = 3): List<Entry> {
        stateRevision
        sourceRevision
        profileRevision
        val seen = mutableSetOf<String>()
        // Example: a group watched from two sources appears once, at the position of its newest
        // watch.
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

    /**
     * Returns the progress and its save time. The entry's own record wins; otherwise other
     * providers of the same group are tried, and the newest compatible record is used.
     */
    private fun progressRecord(e: Entry, ep: Episode? = null, duration: Long? = ep?.durationMs ?: e.durationMs): Pair<PlaybackProgress, Long>? {
        // Manual entries get a fixed synthetic record with time 0.
        if (features.isManual(e, ep)) return PlaybackProgress(ep?.durationMs ?: e.durationMs ?: 0L, ep?.durationMs ?: e.durationMs ?: 0L, true) to 0L
        // Progress for an episode is stored under the episode id, else under the item id.
        repo.progress(ep?.id ?: e.item.id, e.item.sourceId)?.let {
            return it to repo.progressTime(ep?.id ?: e.item.id, e.item.sourceId)
        }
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

    /**
     * Non-series titles return their own progress. A series returns the last watched episode's
     * progress, else its newest episode record, cached per resolved entry, revision and profile.
     */
    fun progress(entry: Entry): PlaybackProgress? {
        stateRevision
        val resolvedEntry = resolved(entry)
        if (resolvedEntry.item.kind != MediaKind.SERIES) return savedProgress(resolvedEntry)
        // Series progress summaries are cached per entry, state revision and profile.
        val key = detailKey(resolvedEntry)
        progressSummaries[key]?.takeIf {
            it.e === resolvedEntry && it.revision == stateRevision && it.owner == profile.id
        }?.let { return it.value }
        val value = repo.lastEpisode(resolvedEntry)?.let { repo.progress(it, resolvedEntry.item.sourceId) }
            ?: resolvedEntry.episodes.mapNotNull { progressRecord(resolvedEntry, it) }.maxByOrNull { it.second }?.first
        // Cleared wholesale once it holds more than 32 summaries.
        if (progressSummaries.size > 32) progressSummaries.clear()
        progressSummaries[key] = ProgressSummaryValue(resolvedEntry, stateRevision, profile.id, value)
        return value
    }

    /**
     * The request keeps the current page's focus key so focus can return there when the field
     * closes.
     */
    fun editText(title: String, value: String = "", secret: Boolean = false, numeric: Boolean = false, limit: Int = 120, onSubmit: (String) -> Unit) { edit = EditRequest(title, value, secret, numeric, limit, submit = onSubmit, returnFocus = lastFocus[page]) }

    fun requestSearch() {
        if (!authenticated) return
        // The search is limited to the current catalog's kind; other pages search all kinds.
        openSearch(when (page) {
            Page.MOVIES -> MediaKind.MOVIE
            Page.SERIES -> MediaKind.SERIES
            Page.LIVE -> MediaKind.CHANNEL
            else -> null
        })
    }

    /**
     * The prompt names the current category; submitting searches within that kind and category.
     */
    fun openSearch(kind: MediaKind?) { val current = kind?.let { browse.getValue(it).category }
        edit = EditRequest(tr("Buscar", "Search")+" · "+(kind?.let { categoryLabel(current ?: "All", it) } ?: tr("Toda la lista", "All content")), searchQuery, search = true, submit = { performSearch(kind, current, it) }) }

    fun performSearch(kind: MediaKind?, scope: String?, query: String) {
        if (!authenticated) return
        // No search until the library has opened.
        if (libraryLoading || (!ready && index.all.isEmpty())) { status = tr("Espera a que termine de abrir la biblioteca.", "Wait for the library to finish opening."); return }
        // Every selected source needs a ready catalog before searching.
        val source = sourceFilter
        if (visibleSources.any { (source.isBlank() || it.id == source) && it.id !in repo.remote.cache.catalogReady }) {
            status = tr("Espera a que termine de abrir la biblioteca.", "Wait for the library to finish opening.")
            return
        }
        features.searchConfirmed(kind, scope, query)
        // A new search cancels the previous one and resets the type, category and selection.
        searchJob?.cancel(); searchKind = kind; searchScope = scope; searchQuery = query.trim(); searchGroup = null; searchType = kind; selected = null
        if (page != Page.SEARCH) { searchOrigin = page; navigate(Page.SEARCH) }
        lastFocus.remove(Page.SEARCH)
        searchIndex = 0; searching = true
        val snapshot = index
        // Latest and Recent limit results only when a kind is fixed; Favorites limits across all
        // kinds; null means no limit.
        val scoped = when (scope) {
            "Latest" -> kind?.let { snapshot.latest(it, setting("latest-limit", "100").toIntOrNull() ?: 100).map { entry -> entry.item.id }.toSet() }
            "Recent" -> kind?.let { recent(it, 100).map { entry -> entry.item.id }.toSet() }
            "Favorites" -> favorites().map { it.item.id }.toSet()
            else -> null
        }
        searchJob = viewModelScope.launch {
            try {
                // Rows are computed on Dispatchers.Default from the index snapshot taken above.
                val rows = withContext(Dispatchers.Default) { searchRows(query, snapshot, kind, scope, scoped) }
                searchBase = rows
                searchCounts = performSearchCounts(rows)
                lastFocus[Page.SEARCH] = "search-total"; focusNonce++
            } finally { if (searchJob === coroutineContext[Job]) searching = false }
        }
    }

    /**
     * Filters the base results by the chosen kind and category; "All" or null means no category
     * filter.
     */
    fun searchResults(): List<Entry> = searchBase.filter { (searchType == null || it.item.kind == searchType) && (searchGroup == null || searchGroup == "All" || searchGroup in it.item.categories) }

    fun selectSearchGroup(group: String?) { searchGroup = group; selected = null; episodeChoice = null; searchIndex = 0; searchResults().firstOrNull()?.let { pick(it); lastFocus[Page.SEARCH] = "result-${it.item.id}"; focusNonce++ } }

    fun selectSearchType(kind: MediaKind?) { searchType = kind; searchGroup = null; selected = null; episodeChoice = null; searchIndex = 0; lastFocus[Page.SEARCH] = if (kind == null) "search-total" else "search-cat-all"; focusNonce++ }

    /**
     * Clears every search field and opens search with no results.
     */
    fun globalSearch() { searchKind = null; searchType = null; searchScope = null; searchQuery = ""; searchBase = emptyList(); searchCounts = emptyMap(); searchGroup = null; navigate(Page.SEARCH) }

    /**
     * New sources get a fresh "source-" id and start at the type choice; existing sources load
     * their saved fields and start at step 1.
     */
    fun openWizard(id: String? = null) { if (!isAdmin) return; networkJob?.cancel(); editingSource = id; wizardId = id ?: "source-${UUID.randomUUID()}"; val source = id?.let { repo.remote.config(it) }
        wizardName = source?.name.orEmpty()
        wizardType = if (source?.type == SourceType.M3U) "Lista M3U" else "Xtream Codes"
        wizardServer = source?.server.orEmpty(); wizardUser = source?.username.orEmpty(); wizardPassword = source?.password.orEmpty()
        wizardStep = if (id == null) 0 else 1
        navigate(Page.WIZARD); lastFocus[Page.WIZARD] = if (wizardStep == 0) "wizard-xtream" else "wizard-name"; focusNonce++ }

    fun chooseSourceType(type: String) { wizardType = type; wizardStep = 1; lastFocus[Page.WIZARD] = "wizard-name"; focusNonce++ }

    /**
     * Fields are checked and then validated over the network. The source is saved only if the page
     * is still the wizard and the fields still match what was validated; otherwise the user is
     * asked to save again.
     */
    fun saveWizard() {
        if (busy || !isAdmin) return
        if (wizardName.isBlank() || wizardServer.isBlank() ||
            (wizardType == "Xtream Codes" && (wizardUser.isBlank() || wizardPassword.isBlank()))
        ) {
            status = tr("Completa los datos de la lista.", "Complete the source details.")
            return
        }
        // A first source is selected for the whole repository and starts a fresh selection.
        val wasFirst = repo.sources.isEmpty()
        val previousSelection = visibleSources.map(DemoSource::id)
        val config = ConnectionConfig(
            id = wizardId,
            name = wizardName.trim(),
            type = if (wizardType == "Xtream Codes") SourceType.XTREAM else SourceType.M3U,
            server = wizardServer.trim(),
            username = wizardUser,
            password = wizardPassword
        )
        busy = true; busyMessage = tr("Comprobando acceso…", "Checking access…")
        networkJob = viewModelScope.launch {
            try {
                val provider = repo.remote.validate(config)
                ensureActive()
                if (page == Page.WIZARD &&
                    wizardName.trim() == config.name &&
                    wizardServer.trim() == config.server &&
                    wizardUser == config.username &&
                    wizardPassword == config.password
                ) {
                    repo.remote.saveValidated(copyEpg(config), provider)
                    repo.registerRemote(config)
                    if (wasFirst) repo.selectSource(config.id)
                    selectedSources = SourceSelection.afterAdding(previousSelection, config.id, wasFirst)
                    repo.setSourceSelection(selectedSources)
                    sourceFilter = ""; repo.setting("source-filter", "", true)
                    // Cached details are cleared and the index rebuilt before returning Home.
                    details.clear(); rebuildIndex()
                    wizardPassword = ""; wizardUser = ""; wizardServer = ""
                    backStack.clear(); page = Page.HOME; homeKind = MediaKind.CHANNEL
                    lastFocus[Page.HOME] = "home-CHANNEL"; focusNonce++
                    status = tr("Lista validada y guardada.", "Source validated and saved.")
                    confirmation = Confirmation(
                        tr("¿Actualizar esta lista ahora?", "Update this source now?"),
                        tr("Lista guardada. En Mis listas puedes seleccionarla o combinar hasta 3 listas. ¿Descargar ahora sus canales, películas, series y guía?",
                            "Source saved. In My sources you can select it or combine up to 3 sources. Download its channels, movies, series and guide now?")
                    ) { updateSources(listOf(config.id), MediaKind.entries.toSet()) }
                } else status = tr("Los datos cambiaron. Pulsa Guardar de nuevo.", "Details changed. Select Save again.")
            } catch (e: Exception) {
                // Cancellation shows no status; the finally block always ends the busy state.
                if (e !is CancellationException) status = message(e)
            }
            finally { busy = false }
        }
    }

    /**
     * Keeps the saved EPG address only when server and type are unchanged; otherwise Xtream
     * sources get the provider's derived address and M3U sources none.
     */
    private fun copyEpg(source: ConnectionConfig): ConnectionConfig {
        val existing = repo.remote.config(source.id)?.takeIf {
            it.server == source.server && it.type == source.type
        }
        val epg = existing?.epgUrl.orEmpty().ifBlank {
            if (source.type == SourceType.XTREAM) ProviderUrls.epg(source) else ""
        }
        return ConnectionConfig(
            id = source.id,
            name = source.name,
            type = source.type,
            server = source.server,
            username = source.username,
            password = source.password,
            epgUrl = epg
        )
    }

    fun switchSource(id: String) {
        filterSource(id); navigate(Page.HOME)
    }

    /**
     * Needs admin rights and the administrative grant, then a confirmation before removeSource
     * runs.
     */
    fun deleteSource(id: String) {
        if (busy || !isAdmin) return
        if (!administrativeGranted) return authorizeAdministrative { deleteSource(id) }
        confirmation = Confirmation(
            tr("Eliminar lista", "Delete source"),
            tr("Se borrarán esta cuenta y sus datos locales. Las demás listas se conservarán.",
                "This account and its local data will be removed. Other sources will be kept.")
        ) {
            networkJob = viewModelScope.launch { removeSource(id) }
        }
    }

    /**
     * Refreshes accounts one by one; cancellation stops the loop, and other failures skip to the
     * next source.
     */
    fun refreshAccounts() {
        if (!isAdmin) return
        viewModelScope.launch {
            repo.sources.toList().forEach { source ->
                try {
                    repo.remote.refreshAccount(source.id)
                    sourceRevision++
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Si falla una cuenta, se sigue con las demás.
                }
            }
        }
    }

    fun closeUpdateReport() {
        features.updateReport = null
        // Home returns focus to the channel row; other pages go to the stored return key or their
        // last focus.
        lastFocus[page] = if (page == Page.HOME) "home-CHANNEL" else updateReturnFocus ?: lastFocus[page].orEmpty()
        focusNonce++
    }

    /**
     * With more than one permitted source a chooser opens with all of them ticked; a single source
     * updates at once.
     */
    fun updateAll() {
        if (!authenticated || busy) return
        val sources = permittedSources.map(DemoSource::id)
        if (sources.size > 1) updateSelection = sources.toSet()
        else updateSources(sources, MediaKind.entries.toSet())
    }

    fun confirmUpdate() {
        // An empty or absent selection updates nothing, since updateSources ignores empty lists.
        val selected = updateSelection.orEmpty().toList()
        updateSelection = null
        updateSources(selected, MediaKind.entries.toSet())
    }

    fun updateModule(kind: MediaKind) {
        updateSources(visibleSources.map(DemoSource::id), setOf(kind))
    }

    /**
     * Cancelling keeps data already saved; cancelNetwork does the work after the user confirms.
     */
    fun askCancelCatalogUpdate() {
        if (!updatingCatalogs) return
        confirmation = Confirmation(
            tr("¿Cancelar la actualización?", "Cancel this update?"),
            tr(
                "Se conservarán los datos ya guardados. La biblioteca volverá a estar disponible al terminar la cancelación.",
                "Data already saved will be kept. Your library will be available again when cancellation finishes."
            )
        ) { cancelNetwork() }
    }

    /**
     * Stops playback and every job that reads the catalog, bumping their serials so results in
     * flight are dropped. It then empties the library and caches before an update rewrites the
     * catalogs.
     */
    private fun releaseCatalogUi() {
        saveBrowseLocations()
        stopSession()
        previewJob?.cancel()
        detailsJob?.cancel()
        searchJob?.cancel()
        libraryJob?.cancel()
        libraryLoadSerial++
        indexSerial++
        detailSerial++
        guideJob?.cancel()
        guideSerial++
        indexWarmup?.cancel()
        favoriteJob?.cancel()
        castJob?.cancel()
        castLoading = false
        restrictionJob?.cancel()
        restrictionGeneration++
        restrictionCountJob?.cancel()
        restrictionCountSerial++
        restrictionCounting = false
        restrictionLoading = false
        restrictionIndices = emptyMap()
        restrictionTotals = emptyMap()
        restrictionData = null
        runtime.localLibrary.cancelPending()
        filters.releaseMemory()
        features.releaseForUpdate()
        selected = null
        episodeChoice = null
        details.clear()
        detailErrors.clear()
        searchBase = emptyList()
        searchCounts = emptyMap()
        searching = false
        favoriteRows = emptyList()
        favoriteRowsLibrary = null
        favoriteRequest = null
        filteredResults.clear()
        filteredCacheKey = ""
        watchCache.clear()
        playbackCatalogReturn = null
        library = UnifiedLibrary.EMPTY
        index = CatalogIndex(emptyList())
        libraryLoading = true
        libraryLoadError = null
    }

    /**
     * Imports one source's catalogs for the given kinds, publishing counts and save progress along
     * the way. It then reconciles backup references and evicts the source from memory, appends a
     * report line, and returns true when the import produced warnings.
     */
    internal suspend fun importOneCatalog(
        c: ConnectionConfig,
        kinds: Set<MediaKind>,
        report: MutableList<String>
    ): Boolean {
        val totals = ConcurrentHashMap<MediaKind, Int>()
        val lastCount = AtomicLong(0L)
        val result = repo.remote.importSaved(
            c,
            kinds,
            { kind, n ->
                totals[kind] = n
                val now = SystemClock.elapsedRealtime()
                val last = lastCount.get()
                // Publish count updates at most once every 200 ms.
                if (now - last >= 200L && lastCount.compareAndSet(last, now)) {
                    viewModelScope.launch { showCatalogTotals(c, totals) }
                }
            },
            { done, total -> viewModelScope.launch { showSaveProgress(c, done, total) } }
        ) { phase ->
            withContext(Dispatchers.Main) { showImportPhase(c, phase) }
        }
        withContext(catalogSaveDispatcher) {
            BackupReferences(getApplication<Application>(), repo.remote.vault)
                .reconcile(c.id, result.entries, repo.family)
            repo.remote.cache.evictMemory(c.id)
        }
        repo.invalidatePersonalState()
        runtime.features.invalidateMemory()
        // Example line: "Name · Live TV: <count>, Movies: ERROR · previous data kept", followed on
        // the next line by the source's diagnostics summary.
        report.add(
            "${c.name} · ${
                kinds.joinToString {
                        kind ->
                    "${label(kind)}: ${
                        if (
                            kind in result.completedKinds
                        ) {
                            count(result.entries.count { entry -> entry.item.kind == kind })
                        } else {
                            tr(
                                "ERROR · datos anteriores conservados",
                                "ERROR · previous data kept",
                            )
                        }
                    }"
                }
            }\n${repo.remote.diagnostics.summary(c.id, localeTag.startsWith("en"))}",
        )
        result.warnings.forEach { warning -> report.add("${c.name} · $warning") }
        return result.warnings.isNotEmpty()
    }

    /**
     * Ignored when busy or with no ids. The catalog UI is released before the update flags are set
     * and the job starts.
     */
    private fun updateSources(ids: List<String>, kinds: Set<MediaKind>) {
        if (busy || ids.isEmpty()) return
        pauseTmdbPreparation()
        releaseCatalogUi()
        busy = true
        updatingCatalogs = true
        runtime.groupingWriter.updating = true
        busyMessage = tr("Preparando la actualización…", "Preparing the update…")
        val owner = profile.id
        networkJob = viewModelScope.launch { updateSources(ids, kinds, owner) }
    }

    /**
     * During a catalog update only the job is cancelled and busy is left as it is here; other
     * operations also clear busy and report the cancellation.
     */
    fun cancelNetwork() {
        if (updatingCatalogs) {
            busyMessage = tr("Cancelando actualización…", "Cancelling update…")
            networkJob?.cancel()
        } else {
            networkJob?.cancel(); busy = false
            status = tr("Operación cancelada.", "Operation cancelled.")
        }
    }

    /**
     * Returning to the foreground re-enables ticks and the intro gate and reschedules reminders.
     */
    fun onStart() {
        foregroundActive = true
        introForeground = true
        features.onStart()
        runtime.reminders.reschedule()
    }

    /**
     * Loads details for an entry and optionally plays it. A repeated request for the entry already
     * loading is ignored unless it asks to play; channels need no details.
     */
    fun ensureDetails(
        entry: Entry,
        play: Boolean = false,
        restart: Boolean = false,
        resumeRecent: Boolean = false
    ) {
        val current = resolved(entry)
        if (detailBusy == detailKey(current) && !play) return
        detailsJob?.cancel()
        detailErrors.remove(detailKey(current))
        if (current.item.kind == MediaKind.CHANNEL) {
            detailBusy = null
            if (play) start(current, live = true)
            return
        }
        val needsTmdb = tmdbConfigured && CatalogFilters.needsMetadata(current)
        // Loaded details are used at once unless TMDB metadata is still missing; playing never
        // waits for TMDB.
        if (current.detailsLoaded && (!needsTmdb || play)) {
            detailBusy = null
            if (play) playResolved(current, restart, resumeRecent)
            return
        }
        // The serial lets loadDetails discard its result when a newer request has started.
        detailBusy = detailKey(current)
        val serial = ++detailSerial
        detailsJob = viewModelScope.launch {
            loadDetails(play, serial, current, restart, resumeRecent)
        }
    }

    /**
     * True when the entry is the same content as the playing session, even through another
     * provider.
     */
    fun isActiveTitle(entry: Entry): Boolean {
        val active = session?.entry ?: return false
        return library.sameContent(active, entry)
    }

    fun playEntry(entry: Entry, resumeRecent: Boolean = false) {
        pauseTmdbPreparation()
        if (!canPlay(entry)) return
        if (entry.item.kind == MediaKind.CHANNEL) {
            val current = session
            // A failed live channel chosen again restarts with force.
            if (current != null && current.live && isActiveTitle(entry) && playbackError != null) {
                start(resolved(entry), live = true, force = true)
                return
            }
        }
        // Choosing the live channel already previewing on Live or Sports opens it full screen
        // without restarting the stream.
        if (entry.item.kind == MediaKind.CHANNEL &&
            page in listOf(Page.LIVE, Page.SPORTS) &&
            session?.live == true &&
            session?.entry?.let(::detailKey) == detailKey(resolved(entry))
        ) {
            backStack.add(page)
            page = Page.PLAYER
            liveFull = true
            lastFocus[Page.PLAYER] = "player-play"
            interact()
            focusNonce++; return
        }
        val current = session
        // Choosing the title of the current preview promotes it instead of restarting.
        if (current?.preview == true && current.entry?.let(library::group)?.entry?.item?.id == library.group(entry)?.entry?.item?.id) {
            promotePreview(); return
        }
        detailsJob?.cancel()
        val resolvedEntry = resolved(entry)
        // Series without details load them first, then play.
        if (resolvedEntry.item.kind == MediaKind.SERIES) {
            if (!resolvedEntry.detailsLoaded) ensureDetails(resolvedEntry, true, resumeRecent = resumeRecent)
            else playResolved(resolvedEntry, resumeRecent = resumeRecent)
        } else start(resolvedEntry, live = resolvedEntry.item.kind == MediaKind.CHANNEL)
    }

    // Explicit choice first, then the last watched unfinished episode or the most advanced one in progress,
    // then the first unfinished episode, then the first episode.
    private fun resumeEpisode(entry: Entry, preferSaved: Boolean): Episode? {
        // Example: the last watched episode E3 is completed, and E4 and E5 have unfinished records
        // with E5 saved later, so E5 is chosen. Episodes with no record do not count as unfinished
        // in this step.
        val episodes = entry.episodes
        val recordsById = episodes.associateWith { progressRecord(entry, it) }
        val recentId = repo.lastEpisode(entry)
        val saved = recentId?.let { id ->
            episodes.firstOrNull { it.id == id && recordsById[it]?.first?.completed != true }
        } ?: episodes.filter { recordsById[it]?.first?.completed == false }
            .maxByOrNull { recordsById[it]?.second ?: 0L }
        // The explicit choice is ignored when saved progress is preferred.
        val explicit = episodes.takeIf { !preferSaved }?.firstOrNull { it.id == this.episodeChoice }
        return explicit ?: saved ?: episodes.firstOrNull { recordsById[it]?.first?.completed != true } ?: episodes.firstOrNull()
    }

    internal fun playResolved(entry: Entry, restart: Boolean = false, resumeRecent: Boolean = false) {
        // Only series need an episode choice.
        if (entry.item.kind != MediaKind.SERIES) {
            start(entry); return
        }
        val episode = resumeEpisode(entry, resumeRecent)
        if (episode == null) status = tr("No hay episodios disponibles.", "No episodes are available.")
        else start(entry, episode, restart = restart)
    }

    /**
     * Always plays from 0: a given episode directly, otherwise the episode resumeEpisode picks.
     */
    fun playFromStart(entry: Entry, episode: Episode? = null) {
        val resolvedEntry = resolved(entry)
        if (!canPlay(resolvedEntry)) return
        if (resolvedEntry.item.kind == MediaKind.SERIES) {
            if (episode != null) start(resolvedEntry, episode, restart = true)
            else if (!resolvedEntry.detailsLoaded) ensureDetails(resolvedEntry, play = true, restart = true)
            else playResolved(resolvedEntry, restart = true)
        } else start(resolvedEntry, restart = true)
    }

/**
 * Starts playback of an entry or episode on the chosen engine. It validates the link, records
 * where to return, tears down any previous playback and creates the session. It then either opens
 * the alternative engine or builds an ExoPlayer source with its retry policy, and moves to the
 * player unless this is a preview.
 */
fun start(
entry: Entry,
episode: Episode? = null,
live: Boolean = false,
restart: Boolean = false,
force: Boolean = false,
preview: Boolean = false,
resumeAt: Long? = null,
engine: String? = null
) {
// No playback while catalogs update.
if (updatingCatalogs) return
// Unified entries start their resolved provider instead.
if (entry.item.sourceId == "@unified") {
start(resolved(entry), episode, live, restart, force, preview, resumeAt, engine)
return
}
// Previews also need the title to be allowed in recents.
if (!canPlay(entry) || (preview && !ProfileRules.recentAllowed(entry, profile, adultVisible))) return
val url = episode?.locator ?: entry.locator
if (url.isNullOrBlank()) {
val text = tr("La fuente no entreg\u00f3 un enlace reproducible.",
"The source did not provide a playable link.")
// A preview only shows the problem as status; normal playback shows the error screen.
if (preview) status = text else failPlayback(entry, episode, live, text)
return
}
try {
ProviderUrls.validate(url)
} catch (e: Exception) {
val text = message(e)
if (preview) status = text else failPlayback(entry, episode, live, text)
return
}
// A source without saved connection settings does not play.
val config = repo.remote.config(entry.item.sourceId) ?: return
// Titles marked seen manually start from 0.
val manuallySeen = if (!preview) features.clearForPlayback(entry, episode) else false
if (!preview) {
library.group(entry)?.let { repo.prefer(it, entry) }
}
// Leaving a page keeps its focus key. Movies and series started from Home, Movies or Series also
// keep their catalog entry, and Home jumps to the title's catalog so back lands there.
if (!preview && page != Page.PLAYER) {
playbackReturnFocus = lastFocus[page]
playbackCatalogReturn = if (entry.item.kind != MediaKind.CHANNEL &&
listOf(Page.HOME, Page.MOVIES, Page.SERIES).contains(page)) entry else null
if (page == Page.HOME && playbackCatalogReturn != null) {
restorePlaybackCatalog(entry)
page = kindPage(entry.item.kind)
playbackReturnFocus = "entry-" + library.group(entry)?.entry?.item?.id
}
}
// The old session's progress is saved before the player is stopped, since saveProgress reads the
// player position.
seekTarget = null
saveProgress()
alternative.stop()
pictures.newSession()
videoCompatibility.begin()
player.stop()
playbackConfirmed = false
// Recents are captured before playback so a failure can restore them.
recentAttempt = RecentAttempt(profile.id, entry.item.sourceId, entry.item.id,
repo.recents(entry.item.sourceId), repo.recentTime(entry.item.sourceId, entry.item.id))
session = Session(entry, episode, live, preview)
if (live) {
// Outside the guide and sports pages, the channel's guide is kept in the cache.
if (!listOf(Page.GUIDE, Page.SPORTS).contains(page)) {
repo.remote.cache.retainGuideChannel(entry)
}
loadSavedGuides()
}
loadingPlayback = true
retryNumber = 0
pendingRetry = 0
playbackStartedAt = System.currentTimeMillis()
playbackError = null
tracks = emptyList()
startedTitle = false
titleUntil = 0L
playerPanel = null
// An explicit engine wins; otherwise the setting and the engine remembered for this entry decide.
val chosen = engine ?: PlaybackEngines.select(setting("playback-engine", "Principal"), repo.playbackEngine(entry))
// Live, restarted and manually seen titles start at 0; others start at resumeAt or the saved
// resume point.
val resume = if (!live && !restart && !manuallySeen) {
resumeAt ?: PlaybackRules.resume(savedProgress(entry, episode))
} else {
0L
}
// The token ties later retry notices to this playback.
val playbackToken = retryNotice.begin()
if (chosen == "Alternativo") {
// The alternative engine plays instead of ExoPlayer, whose items are cleared.
player.clearMediaItems()
alternative.open(url, resume)
if (!preview) {
stateRevision++
interact()
// Live channels started on Live or Sports play in place; everything else opens the player page.
if ((!live || !listOf(Page.LIVE, Page.SPORTS).contains(page)) && page != Page.PLAYER) {
backStack.add(page)
page = Page.PLAYER
}
if (page == Page.PLAYER) {
lastFocus[Page.PLAYER] = "player-play"
}
focusNonce++
}
return
}
val builder = MediaItem.Builder()
.setUri(Uri.parse(url))
.setMediaId(episode?.id ?: entry.item.id)
if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true) ||
url.contains("output=m3u8", ignoreCase = true)) {
builder.setMimeType("application/x-mpegURL")
}
val media = builder.build()
val client = PlaybackClients.create(config, live)
// The retry policy extends DefaultLoadErrorHandlingPolicy with a minimum of 3 retries for a failed
// load and changes only the delay between them.
val factory = DefaultMediaSourceFactory(OkHttpDataSource.Factory(client))
.setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(3) {
override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
val response = generateSequence<Throwable>(info.exception) { it.cause }
.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
.firstOrNull()
val parserFailure = generateSequence<Throwable>(info.exception) { it.cause }
.any { it is ParserException }
// C.TIME_UNSET tells ExoPlayer not to retry.
if (!PlaybackRetry.allowed(info.errorCount, response?.responseCode, parserFailure)) {
return C.TIME_UNSET
}
viewModelScope.launch { retryDelayNotice(playbackToken, info) }
if (response == null || response.responseCode != 429) {
// Live streams wait until at least five seconds after playback started.
return if (live) {
// Example: a default delay of 1000 ms, 2 seconds after start, gives max(1000, 3000) = 3000 ms.
maxOf(super.getRetryDelayMsFor(info), 5000L - (System.currentTimeMillis() - playbackStartedAt))
} else {
super.getRetryDelayMsFor(info)
}
}
// Too many requests: honour Retry-After (in seconds, at most two minutes).
val retryAfter = response.headerFields.entries
.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
?.value?.firstOrNull()?.toLongOrNull()
// Example: "Retry-After: 300" is capped at 120 seconds, giving 120000 ms; a missing or non-numeric
// header gives 2000 ms.
if (retryAfter != null) {
return retryAfter.coerceIn(0L, 120L) * 1000
}
return 2000L
}
})
player.repeatMode = Player.REPEAT_MODE_OFF
// Audio prefers the setting's language code and its base code. Subtitles prefer the UI language
// and stay disabled while the setting is "Desactivados".
player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
.setPreferredAudioLanguages(UiLanguages.code(setting("audio", "Espa\u00f1ol")),
UiLanguages.code(setting("audio", "Espa\u00f1ol")).substringBefore('-'))
.setPreferredTextLanguage(localeTag.substringBefore('-'))
.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, setting("subtitles", "Desactivados") == "Desactivados")
.build()
player.setMediaSource(factory.createMediaSource(media))
// The resume position is set before prepare, so loading starts there.
player.seekTo(resume)
player.prepare()
player.play()
if (!preview) {
stateRevision++
interact()
if ((!live || !listOf(Page.LIVE, Page.SPORTS).contains(page)) && page != Page.PLAYER) {
backStack.add(page)
page = Page.PLAYER
}
if (page == Page.PLAYER) {
lastFocus[Page.PLAYER] = "player-play"
}
focusNonce++
}
}

/**
 * Next episode by season and number through PlaybackRules; null without a session, current episode
 * or following episode.
 */
fun nextEpisode(): Episode? {
val s = session ?: return null
val current = s.episode ?: return null
val refs = s.entry.episodes.map { EpisodeRef(it.id, it.season, it.number) }
val id = PlaybackRules.next(refs, current.id)?.id
return s.entry.episodes.firstOrNull { it.id == id }
}

/**
 * The session is recreated after stopping so the error screen knows the title; focus goes to the
 * back button.
 */
private fun failPlayback(entry: Entry, episode: Episode?, live: Boolean, text: String) {
stopSession()
session = Session(entry, episode, live)
playbackError = text
loadingPlayback = false
interact()
if (page != Page.PLAYER) {
backStack.add(page)
page = Page.PLAYER
}
lastFocus[Page.PLAYER] = "error-back"
focusNonce++
}

/**
 * Acts once per session object. Auto-next needs the setting on, the player page, the foreground
 * and no error.
 */
fun episodeEnded() {
val ended = session ?: return
if (ended.live || ended.preview || ended.episode == null || endedSession === ended) return
endedSession = ended
if (setting("series-auto-next", "Activado") != "Activado" || page != Page.PLAYER ||
!foregroundActive || playbackError != null) return
val next = nextEpisode() ?: return
viewModelScope.launch {
// After yielding, the session must still be the same one before the next episode starts from 0.
yield()
if (session === ended && page == Page.PLAYER && foregroundActive && canPlay(ended.entry)) {
start(ended.entry, next, resumeAt = 0L)
}
}
}

fun playNext() {
val s = session ?: return
val next = nextEpisode() ?: return
start(s.entry, next)
}

/**
 * Resets retry tracking and cancels details work. Progress is saved while the player still holds
 * the position, then both engines are released and session state cleared.
 */
fun stopSession() {
retryNotice.begin()
pendingRetry = 0
retryNumber = 0
detailsJob?.cancel()
detailSerial++
detailBusy = null
seekTarget = null
saveProgress()
alternative.stop()
pictures.newSession()
player.stop()
player.clearMediaItems()
session = null
recentAttempt = null
playbackConfirmed = false
playerPanel = null
loadingPlayback = false
playbackError = null
liveFull = false
}

fun interact() {
lastInteraction = System.currentTimeMillis()
// Controls that were hidden come back with focus on play, unless a panel is open.
if (page == Page.PLAYER && !controls && playerPanel == null) {
lastFocus[Page.PLAYER] = "player-play"
focusNonce++
}
controls = true
}

fun playPause() {
// The alternative engine toggles itself, while an active pictures mode commits instead of
// toggling.
if (alternative.active) {
alternative.toggle()
saveProgress()
interact()
return
}
if (pictures.active) {
pictures.commit()
return
}
// An ended title restarts from 0.
if (player.playbackState == Player.STATE_ENDED) {
player.seekTo(0L)
}
if (player.isPlaying) {
player.pause()
pictures.captureRecent(true)
} else {
player.play()
}
saveProgress()
interact()
}

fun seek(delta: Long) {
seekTo((if (alternative.active) alternative.position else player.currentPosition) + delta)
}

/**
 * Example: with a duration of 60000 ms the target is clamped to 0..59000. Live or unknown-duration
 * playback does not seek and only counts as interaction.
 */
fun seekTo(value: Long) {
if (alternative.active) {
alternative.seek(value.coerceIn(0L, (duration - 1000).coerceAtLeast(0L)))
interact()
return
}
if (session?.live != true && player.duration > 0L) {
if (!player.isCurrentMediaItemSeekable) {
status = tr("La fuente no permite buscar una posici\u00f3n.", "This source does not support seeking.")
return
}
val target = value.coerceIn(0L, (player.duration - 1000).coerceAtLeast(0L))
// tick watches seekTarget and restarts playback at it if it is not reached.
seekTarget = target
seekSince = System.currentTimeMillis()
seekRecoveries = 0
player.seekTo(target)
player.play()
loadingPlayback = true
}
interact()
}

fun clearPendingSeek() {
seekTarget = null
}

    /**
     * Called repeatedly while in the foreground. It starts the intro when the gate opens, then
     * updates retry counts, video compatibility, seek recovery, position, periodic progress saves
     * and control auto-hide.
     */
    fun tick() {
        if (skipPersistence || !foregroundActive) return
        if (page == Page.INTRO) {
            // The intro starts from 0 only once the surface and player are ready and the gate
            // allows it.
            if (introGate.update(
                    SystemClock.elapsedRealtime(),
                    introForeground,
                    pictures.surface.ready() && player.playbackState == Player.STATE_READY,
                )
            ) {
                player.seekTo(0)
                introStarted = true
                player.play()
            }
            return
        }
        features.tick()
        if (session == null) return
        if (alternative.active) {
            alternative.tick()
            val now = System.currentTimeMillis()
            // Guarda progreso cada 15s mientras se reproduce.
            if (now - lastSaved > 15_000 && isPlaying) {
                saveProgress()
                lastSaved = now
            }
            if (!options && now - lastInteraction > 5_000 && isPlaying) controls = false
            return
        }
        // The retry number appears only after 5 seconds of playback.
        if (
            loadingPlayback &&
            pendingRetry > 0 &&
            System.currentTimeMillis() - playbackStartedAt >= 5_000
        ) {
            retryNumber = pendingRetry
        }
        // Si no llega imagen, se ofrece la compatibilidad de vídeo.
        if (
            videoCompatibility.sample(
                player,
                session?.let { !it.preview && !it.live } ?: false,
                pictures.surface.ready(),
            )
        ) {
            controls = true
            if (page == Page.PLAYER) {
                lastFocus[page] = "video-compatible"
                focusNonce++
            }
            status = tr(
                "No se recibe imagen. Prueba compatibilidad de vídeo.",
                "No picture received. Try video compatibility.",
            )
        }
        pictures.tick()
        if (pictures.active) {
            position = pictures.origin
            return
        }
        // Once the player is playing at the target, the seek is done. After 12 seconds without it,
        // playback restarts at the target up to 3 times, then pauses with an error.
        seekTarget?.let { target ->
            if (player.playbackState == Player.STATE_READY && player.isPlaying) {
                seekTarget = null
            } else if (System.currentTimeMillis() - seekSince > 12_000) {
                val current = session!!
                if (seekRecoveries < 3) {
                    val attempt = seekRecoveries + 1
                    // start clears seekTarget, so the target and its timer are set again
                    // afterwards.
                    start(current.entry, current.episode, current.live, resumeAt = target)
                    seekRecoveries = attempt
                    seekTarget = target
                    seekSince = System.currentTimeMillis()
                } else {
                    seekTarget = null
                    player.pause()
                    loadingPlayback = false
                    playbackError = tr(
                        "La fuente no pudo reproducir esa posición. Prueba otra posición o vuelve a abrir el título.",
                        "This source could not play that position. Try another position or reopen this title.",
                    )
                    controls = true
                }
            }
        }
        position = player.currentPosition.coerceAtLeast(0)
        // Duration falls back to the episode's, then the entry's, then 0.
        duration = player.duration.takeIf { it > 0 }
            ?: session?.episode?.durationMs
            ?: session?.entry?.durationMs
            ?: 0L
        val now = System.currentTimeMillis()
        // Progress is saved at most once every 15 seconds while playing.
        if (now - lastSaved > 15_000 && isPlaying) {
            saveProgress()
            lastSaved = now
        }
        // Controls hide after 5 seconds without interaction while playing with no panel open.
        if (!options && now - lastInteraction > 5_000 && isPlaying) controls = false
    }

    /**
     * Alternative playback saves once its video was seen. Main playback saves only confirmed,
     * non-live, non-preview sessions without error and with a loaded player.
     */
    fun saveProgress(ended: Boolean = false) {
        val current = session ?: return
        if (alternative.active) {
            if (!current.live && alternative.videoSeen && playbackError == null) {
                pictures.captureRecent(true)
                current.episode?.let { repo.lastEpisode(current.entry, it) }
                repo.saveProgress(
                    current.progressId,
                    PlaybackRules.progress(
                        alternative.position,
                        alternative.duration?.takeIf { it > 0 }
                            ?: current.episode?.durationMs
                            ?: current.entry.durationMs
                            ?: 0L,
                        ended,
                    ),
                    current.entry.item.sourceId,
                )
                stateRevision++
            }
            return
        }
        if (current.live || current.preview || !playbackConfirmed || playbackError != null) return
        if (player.playbackState == Player.STATE_IDLE) return
        current.episode?.let { repo.lastEpisode(current.entry, it) }
        repo.saveProgress(
            current.progressId,
            PlaybackRules.progress(
                if (pictures.active) pictures.origin else player.currentPosition,
                player.duration.takeIf { it > 0 }
                    ?: current.episode?.durationMs
                    ?: current.entry.durationMs
                    ?: repo.progress(current.progressId, current.entry.item.sourceId)?.durationMs
                    ?: 0L,
                ended && !pictures.active,
            ),
            current.entry.item.sourceId,
        )
        pictures.captureRecent(true)
        stateRevision++
    }

    /**
     * Enables the track's type and overrides its group; choosing a text track turns the subtitles
     * setting on.
     */
    fun chooseTrack(track: TrackChoice) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(track.type, false)
            .setOverrideForType(TrackSelectionOverride(track.group, track.index))
            .build()
        if (track.type == C.TRACK_TYPE_TEXT) setSetting("subtitles", "Activado")
        closePanel()
    }

    fun disableSubtitles() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        setSetting("subtitles", "Desactivados")
        closePanel()
    }

    /**
     * Focus returns to the key saved by openPanel.
     */
    fun closePanel() {
        playerPanel = null
        lastInteraction = System.currentTimeMillis()
        controls = true
        lastFocus[Page.PLAYER] = panelReturn
        focusNonce++
    }

    fun openPanel(value: String) {
        // Opening a panel cancels any pictures mode.
        pictures.cancel()
        if (playerPanel == null) panelReturn = lastFocus[Page.PLAYER] ?: "player-play"
        playerPanel = value
        controls = true
        lastFocus[Page.PLAYER] = "panel-first"
        focusNonce++
        if (value == "cast") session?.entry?.let { loadCast(it) }
    }

    /**
     * Needs TMDB. The cast is stored as details only for the same profile and a playable entry.
     */
    private fun loadCast(entry: Entry) {
        if (!tmdbConfigured) return
        castJob?.cancel()
        val owner = profile.id
        val known = resolved(entry)
        val lang = UiLanguages.tmdb(language)
        castLoading = true
        castJob = viewModelScope.launch {
            try {
                val cast = repo.remote.tmdb.cast(known, lang)
                if (owner == profile.id && tmdbConfigured && canPlay(known)) {
                    details[detailKey(known)] = cast
                    metadataRevision++
                }
            } catch (exception: Exception) {
                if (exception is CancellationException || owner != profile.id) return@launch
                status = message(exception)
            } finally {
                if (owner == profile.id) castLoading = false
            }
        }
    }

    /**
     * Example: with 10 channels, playing index 0 and delta -1 gives floorMod(-1, 10) = 9; a
     * channel not in the list (index -1) with delta 1 gives 0.
     */
    fun zap(delta: Int) {
        val live = index.kinds.getValue(MediaKind.CHANNEL)
        val current = session ?: return
        if (!current.live) return
        val position = live.indexOfFirst { library.group(current.entry)?.entry?.item?.id == it.item.id }
        if (live.isNotEmpty()) start(live[Math.floorMod(position + delta, live.size)], live = true)
    }

    fun adultAction(action: String) {
        // Children and signed-out users are refused; non-admins may only toggle.
        if (!authenticated || profile.child || !isAdmin && action != "toggle") return
        // Setting or removing the PIN needs the administrative grant when Principal has a PIN.
        if (isAdmin && action in listOf("set", "remove") && !administrativeGranted && repo.family.hasPin("principal")) {
            authorizeAdministrative { adultAction(action) }
            return
        }
        // The PIN must be 4 digits and entered twice alike.
        if (action == "set") {
            editText(tr("Crea un PIN de 4 dígitos", "Create a 4-digit PIN"), numeric = true, secret = true, limit = 4) { first ->
                if (!Regex("[0-9]{4}").matches(first)) {
                    status = tr("El PIN debe tener 4 dígitos.", "The PIN must have 4 digits.")
                } else {
                    editText(tr("Repite el PIN", "Repeat the PIN"), numeric = true, secret = true, limit = 4) { second ->
                        if (first != second) status = tr("Los PIN no coinciden.", "PINs do not match.") else viewModelScope.launch { enableAdultBlock(first) }
                    }
                }
            }
            return
        }
        // Without a PIN, the toggle flips the hide-adult setting and rebuilds the index.
        if (!hasPin) {
            setSetting("hide-adult", if (adultVisible) "Activado" else "Desactivado")
            viewModelScope.launch { rebuildIndex() }
            return
        }
        // Locking again needs no PIN.
        if (action == "toggle" && adultUnlocked) {
            adultUnlocked = false
            viewModelScope.launch { rebuildIndex() }
            return
        }
        editText(tr("Introduce tu PIN", "Enter your PIN"), numeric = true, secret = true, limit = 4) {
            viewModelScope.launch { adultActionBlock(action, it) }
        }
    }

    fun closePerson() {
        personJob?.cancel()
        personOpen = false
        personDetails = null
        personError = ""
        personLoading = false
        // Focus returns to where the person view was opened.
        personReturn?.let { lastFocus[page] = it }
        focusNonce++
    }

    fun openPerson(member: CastMember) {
        if (!tmdbConfigured) return
        // Cast members without a TMDB person id cannot be opened.
        val id = member.personId ?: run {
            status = tr(
                "Este actor aún no tiene ficha TMDB. Vuelve a abrir Reparto para actualizarlo.",
                "This actor has no TMDB profile yet. Reopen Cast to refresh it."
            )
            return
        }
        personReturn = lastFocus[page]
        personOpen = true
        personDetails = null
        personError = ""
        personLoading = true
        personJob?.cancel()
        personJob = viewModelScope.launch {
            try {
                personDetails = repo.remote.tmdb.person(
                    id,
                    UiLanguages.tmdb(language),
                    setting("tmdb-bio-other", "Activado") == "Activado"
                )
            } catch (error: Exception) {
                if (error !is CancellationException) personError = message(error)
            } finally {
                personLoading = false
            }
        }
    }

    /**
     * Bumping the serial stops a running preparation from reporting; the message says progress is
     * kept.
     */
    fun pauseTmdbPreparation() {
        tmdbPreparationSerial++
        tmdbSyncJob?.cancel()
        tmdbSyncJob = null
        if (tmdbSyncRunning) {
            tmdbSyncRunning = false
            tmdbSyncMessage = tr(
                "Preparación pausada. El avance está guardado.",
                "Preparation paused. Progress is saved."
            )
            metadataRevision++
        }
    }

    fun startTmdbPreparation() {
        // Needs admin rights, TMDB, the open panel, no running job and no busy state; the grant is
        // asked for first when Principal has a PIN.
        if (!isAdmin || !tmdbConfigured || tmdbSyncRunning || busy || !tmdbPreparationOpen) return
        if (!administrativeGranted && repo.family.hasPin("principal")) {
            authorizeAdministrative { startTmdbPreparation() }
            return
        }
        confirmation = Confirmation(
            tr("Actualizar género y año", "Update genres and years"),
            tr(
                "Puede tomar un tiempo considerable, incluso varias horas en listas grandes. Solo completa género y año faltantes; omite títulos completos. No cambia fotos, descripciones ni calificaciones. Se recomienda no reproducir contenido mientras trabaja. Puedes pausar y continuar después. ¿Ejecutar ahora?",
                "This can take considerable time, including several hours for large lists. Only missing genres and years are filled in; complete titles are skipped. Photos, descriptions and ratings are unchanged. Avoid playback while it runs. You can pause and resume later. Run now?"
            )
        ) { executeTmdbPreparation() }
    }

    /**
     * Deja en manos de TMDB los puntos sin género/año, manteniendo un avance recuperable.
     */
    private fun executeTmdbPreparation()

    {
        // Conditions are checked again at confirmation time, including that the Metadata settings
        // section is still open.
        if (!this.isAdmin || !(this.tmdbConfigured) || this.tmdbSyncRunning || this.busy || !(this.tmdbPreparationOpen) || this.page != Page.SETTINGS || this.settingsSection != "Metadata")
        {
            return
        }

        // Playback and details work stop before the long preparation starts.
        this.detailsJob?.cancel()
        this.previewJob?.cancel()
        stopSession()
        // "All" prepares every permitted source; "Movie" or "Series" limits the kind, and anything
        // else means both.
        val ids = this.permittedSources.map { it.id }.filter { (this.tmdbPreparationSource == "All") || it == this.tmdbPreparationSource }
        val selectedKind = when (this.tmdbPreparationKind)
        {
            "Movie" -> MediaKind.MOVIE
            "Series" -> MediaKind.SERIES
            else -> null
        }
        val preparedLanguage = UiLanguages.tmdb(this.language)
        val serial = ++this.tmdbPreparationSerial
        this.tmdbSyncRunning = true
        this.tmdbSyncMessage = tr("Preparando género y año…", "Preparing genres and years…")
        this.tmdbSyncJob = viewModelScope.launch()
        {

            try
            {

                TmdbFilterPreparation(repo.remote.cache, repo.remote.tmdb)
                    .run(ids, selectedKind, preparedLanguage,
                            { reportTmdbProgress(serial, it) })

            } catch (e: Exception)
            {

                // Only the newest preparation reports a failure or ends the running state.
                if (e !is CancellationException && serial == this@DemoViewModel.tmdbPreparationSerial)
                {
                    this@DemoViewModel.tmdbSyncMessage = tr("No se pudo continuar. El avance se conserva; vuelve a intentarlo.",
                            "Unable to continue. Progress is saved; try again.")
                }
            } finally
            {

                if (serial == this@DemoViewModel.tmdbPreparationSerial)
                {
                    this@DemoViewModel.tmdbSyncRunning = false
                    this@DemoViewModel.metadataRevision++
                }
            }
        }
    }

    /** Comprueba la clave introducida y, si es válida, habilita TMDB. */
    fun configureTmdb()

    {
        // Ignored when busy or not admin; the grant is asked for first when Principal has a PIN.
        if (this.busy || !this.isAdmin)
        {
            return
        }

        if (!(this.administrativeGranted) && repo.family.hasPin("principal"))
        {
            this.authorizeAdministrative()
            {

                configureTmdb()
            }
            return
        }

        this.busy = true
        this.busyMessage = tr("Comprobando TMDB…", "Checking TMDB…")
        // The key is read once, so later edits to the field do not change this check.
        val key = this.tmdbKeyInput
        this.networkJob = viewModelScope.launch()
        {

            try
            {

                // Only a successful configure enables TMDB and clears the entered key.
                repo.remote.tmdb.configure(key)
                this@DemoViewModel.tmdbConfigured = true
                setSetting("tmdb-enabled", "Activado")
                this@DemoViewModel.tmdbKeyInput = ""
                this@DemoViewModel.status = tr("TMDB habilitado.", "TMDB enabled.")
                this@DemoViewModel.notice = Notice(tr("TMDB está listo", "TMDB is ready"),
                        tr("Ahora podrás consultar reparto y fichas de actores. Para completar solo género y año faltantes del catálogo, usa Configuración → TMDB → Actualizar género y año del catálogo. Es un proceso manual independiente y puede tomar un tiempo considerable. TMDB es un servicio externo e independiente de Lumen Deck.",
                                "You can now view cast and actor profiles. To complete only missing catalogue genres and years, use Settings → TMDB → Update catalogue genres and years. This separate manual process can take considerable time. TMDB is an external service independent from Lumen Deck."))

            } catch (e: Exception)
            {

                if (e !is CancellationException)
                {
                    this@DemoViewModel.status = this@DemoViewModel.message(e)
                }
            } finally
            {

                this@DemoViewModel.busy = false
            }
        }
    }

    /** Desactiva TMDB y olvida la clave introducida. */
    fun disableTmdb()

    {
        if (!this.isAdmin)
        {
            return
        }

        if (!(this.administrativeGranted) && repo.family.hasPin("principal"))
        {
            this.authorizeAdministrative()
            {

                disableTmdb()
            }
            return
        }

        // The preparation stops at once, but TMDB stays enabled until the disable call succeeds.
        this.tmdbSyncJob?.cancel()
        this.tmdbSyncRunning = false
        viewModelScope.launch()
        {

            try
            {
                withContext(kotlinx.coroutines.Dispatchers.IO)
                {

                    repo.remote.tmdb.disable()

                }
            } catch (e: Exception)
            {
                if (e !is CancellationException) status = message(e)
                return@launch
            }

            // On failure the settings stay as they were.
            tmdbConfigured = false
            setSetting("tmdb-enabled", "Desactivado")
            tmdbKeyInput = ""
        }
    }

    /** Mide en segundo plano cuánto ocupa la caché. */
    fun measureCache()

    {
        viewModelScope.launch()
        {

            cacheBytes = measuredCacheBytes()
        }
    }

    /** Indica si la caché se observa desde hace menos de una semana (604800000 ms). */
    fun cacheObservationWeek(): Boolean

    {
        // Compares the time since CacheRetention began observing with 604800000 ms, which is 7
        // days.
        return System.currentTimeMillis() - CacheRetention.observedSince(getApplication<Application>()) < 604800000L
    }

    /**
     * Limpia solo lo antiguo.
     * Tras confirmar, elimina la caché regenerable sin uso durante al menos 7 días.
     */
    fun clearCache()

    {
        if (!this.isAdmin || this.cacheCleaning)
        {
            return
        }

        this.confirmation = Confirmation(tr("Limpiar caché antigua", "Clean old cache"), tr("Solo se eliminarán imágenes y archivos auxiliares regenerables sin uso durante al menos 7 días. Se conservará la caché reciente para mantener la rapidez. No se borrarán listas, catálogos, EPG, perfiles, favoritos, progreso ni datos TMDB.", "Only regenerable images and auxiliary files unused for at least 7 days will be removed. Recent cache is kept for speed. Sources, catalogs, EPG, profiles, favorites, progress and TMDB data will be kept."))
        {
            // The owner id is captured when the admin confirms, not when the dialog opens.
            val owner = this@DemoViewModel.profile.id
            this@DemoViewModel.cacheCleaning = true
            viewModelScope.launch { clearCacheLaunch(this@DemoViewModel, owner) }
        }
    }

    /** Borra recientes y progreso de las listas visibles; los favoritos se conservan. */
    fun clearHistory()

    {
        this.confirmation = Confirmation(tr("Borrar historial", "Clear history"), tr("Se borrarán los recientes y el progreso de tus listas. Los favoritos se conservan.", "Recent items and progress for your sources will be cleared. Favorites will be kept."))
        {
            // Clears history for visible sources only, plus this profile's recent frames.
            for (source in this@DemoViewModel.visibleSources)
            {
                repo.clearHistory(source.id)
            }
            runtime.frames.clear(this@DemoViewModel.profile.id)
            this@DemoViewModel.stateRevision++
        }
    }

    /** Mide la conexión; solo el intento más reciente del mismo perfil publica su resultado. */
    fun testConnection()

    {
        if (this.busy)
        {
            return
        }

        // The result applies only for the same profile and the newest test.
        val owner = this.profile.id
        val serial = ++this.connectionSerial
        this.busy = true
        this.busyMessage = tr("Midiendo conexión…", "Measuring connection…")
        this.networkJob = viewModelScope.launch { testConnectionJob(this, owner, serial) }
    }

    /**
     * Cancels every profile-bound job, bumps their serials and clears dialogs and editors, so
     * nothing started for the previous profile can publish after a profile change.
     */
    private fun closeProfileOperations() {
        if (updatingCatalogs) runtime.localLibrary.cancelPending()
        sourceSelectionPending = false
        indexWarmup?.cancel()
        castJob?.cancel()
        castLoading = false
        pauseTmdbPreparation()
        tmdbPreparationOpen = false
        administrativeGranted = false
        personJob?.cancel()
        personOpen = false
        personDetails = null
        tmdbSyncJob?.cancel()
        tmdbSyncRunning = false
        tmdbSyncMessage = ""
        connectionSerial += 1
        connectionResult = null
        draftPinJob?.cancel()
        draftPinHash = null
        libraryJob?.cancel()
        libraryLoadSerial += 1
        indexSerial += 1
        libraryLoading = false
        filters.clear()
        updateSelection = null
        profileEntryJob?.cancel()
        profileEntrySerial += 1
        profileEntering = false
        favoriteJob?.cancel(); favoriteJob = null; favoriteRequest = null
        favoriteRowsLibrary = null
        favoriteRows = emptyList()
        restrictionCountJob?.cancel(); restrictionCountSerial += 1
        restrictionCounting = false; restrictionIndices = emptyMap(); restrictionTotals = emptyMap()
        restrictionData = null
        closeMobileControl(); choicePicker = null; settingsWindow = null; settingsOpening = null
        settingsResume = false
        notice = null
        childReview.reset()
        restrictionJob?.cancel(); restrictionGeneration += 1; restrictionLoading = false
        guideJob?.cancel(); guideLoading = false

        features.onStop()
        networkJob?.cancel()
        networkJob = null
        busy = false; busyMessage = ""; sourcePicker = false; status = ""
    }

    /**
     * Going to the background signs the profile out unless the intro is showing, and locks adult
     * content again.
     */
    fun onStop() {
        if (skipPersistence) return
        foregroundActive = false
        saveBrowseLocations()
        introForeground = false
        introGate.reset()
        closeProfileOperations()
        saveProgress()
        player.pause()

        detailsJob?.cancel()
        previewJob?.cancel()
        if (page != Page.INTRO) {
            stopSession()
            authenticated = false
            page = Page.PROFILES
            backStack.clear()
            index = CatalogIndex(emptyList())
            selected = null
            episodeChoice = null
            details.clear()
            searchBase = emptyList()
            edit = null
            confirmation = null
            profileDraft = null
            focusNonce++
        }
        // Rebuilding the index hides adult titles again after an unlock.
        if (hasPin && adultUnlocked) {
            adultUnlocked = false
            viewModelScope.launch { rebuildIndex() }
        }
    }

    /**
     * The next start shows the intro again.
     */
    fun confirmedExit() {
        administrativeGranted = false
        tmdbSyncJob?.cancel(); tmdbSyncRunning = false
        runtime.introSeen = false
        introGate.reset()
    }

    /**
     * Marks the intro seen and opens the profile list.
     */
    fun finishIntro() {
        runtime.introSeen = true
        player.stop(); player.clearMediaItems()
        page = Page.PROFILES
        loadingPlayback = false
        lastFocus.remove(page)
        focusNonce++
    }

    /**
     * Needs a signed-in, allowed profile and a group in the library. Unified entries need any
     * member; others must be allowed and match an allowed member.
     */
    fun canPlay(entry: Entry): Boolean {
        if (!authenticated || !features.access().allowed) return false
        val group = library.group(entry) ?: return false
        return if (entry.item.sourceId == "@unified") {
            group.members.isNotEmpty()
        } else ProfileRules.allowed(entry, profile, adultVisible) && group.members.any {
            detailKey(it) == detailKey(entry) && ProfileRules.allowed(it, profile, adultVisible)
        }
    }

    /**
     * Ignored while an entry is running. Profiles with no entry PIN enter at once; otherwise the
     * library is prepared while the PIN is typed.
     */
    fun chooseProfile(id: String) {
        if (profileEntering) return
        val target = repo.family.get(id) ?: return
        closeProfileOperations()
        val pinId = ProfileRules.entryPinId(target, repo.family.hasPin(id), repo.family.profiles.any(FamilyProfile::child))
        if (pinId == null) {
            chooseProfileEnter(id, target)
            return
        }
        val effective = SourceSelection.effective(repo.sources.filter { ProfileRules.sourceAllowed(it.id, target) }.map(DemoSource::id), repo.sourceSelection(id))
        // The returned job is not kept here.
        runtime.localLibrary.prepare(effective, target, !target.child && !hasPin && repo.profileSetting(id, "hide-adult", "Desactivado") != "Activado", null)
        editText(tr("PIN de ", "PIN for ") + (repo.family.get(pinId)?.name ?: target.name), secret = true, numeric = true, limit = 4) { pin ->
            profileEntering = true
            val serial = ++profileEntrySerial
            profileEntryJob = viewModelScope.launch {
                chooseProfileLaunch(this@DemoViewModel, serial, pinId, pin, id, target)
            }
        }
    }

    /**
     * Saves and stops the old profile's state and switches the repository to the new profile. It
     * then resets every per-profile field, adopts the prepared library and starts due updates.
     */
    internal fun chooseProfileCommit(id: String, prepared: PreparedLibrary) {
        saveBrowseLocations()
        saveProgress()
        stopSession()
        detailsJob?.cancel(); searchJob?.cancel(); previewJob?.cancel(); detailSerial++; indexSerial++
        closeMobileControl()
        repo.selectProfile(id)
        connectionResult = ConnectionHistory.decode(repo.profileSetting(id, "last-connection-test", ""))
        selectedSources = repo.sourceSelection()
        sourceFilter = ""; settingsSection = "General"; wizardPassword = ""; wizardUser = ""; wizardServer = ""; tmdbKeyInput = ""
        authenticated = true
        features.onStart()
        adultUnlocked = false
        selected = null; episodeChoice = null; details.clear(); detailErrors.clear()
        searchBase = emptyList(); searchGroup = null; searchType = null; searchQuery = ""; searchKind = null; searchScope = null; searchCounts = emptyMap(); searching = false; favoriteKind = null
        homeKind = null
        homeTouched = false
        browseVisited.clear()
        browse.keys.toList().forEach { browse[it] = BrowseState() }
        language = runtime.strings.resolve(repo, getApplication())
        theme = repo.setting("theme", "Cyan"); setAppTheme(theme, profile.child)
        backStack.clear(); lastFocus.clear(); page = Page.HOME; homeTouched = true; homeKind = MediaKind.CHANNEL; lastFocus[Page.HOME] = "home-CHANNEL"; stateRevision++; profileRevision++
        profileEntering = false
        focusNonce++
        adoptLibrary(prepared.library)
        // A profile whose access is not allowed goes to the lock page with no updates started.
        if (!features.access().allowed) page = Page.KIDS_LOCK else {
            loadSavedGuides()
            features.refreshSports()
            // Sources due by the "update-days" setting are updated on entry.
            val days = repo.setting("update-days", "2").toIntOrNull() ?: 2
            updateSources(permittedSources.map(DemoSource::id).filter { repo.remote.isDue(it, days) }, MediaKind.entries.toSet())
        }
    }

    /**
     * Uses a hot prepared library when one exists; otherwise a job prepares it, with the serial
     * guarding against a cancelled entry.
     */
    internal fun chooseProfileEnter(id: String, target: FamilyProfile) {
        val effective = SourceSelection.effective(repo.sources.filter { ProfileRules.sourceAllowed(it.id, target) }.map(DemoSource::id), repo.sourceSelection(id))
        val adult = !target.child && !hasPin && repo.profileSetting(id, "hide-adult", "Desactivado") != "Activado"
        repo.remote.retainForView(effective.toSet())
        // A large library is dropped when any selected source has no counts in it.
        if (library.groups.size > 50000 && effective.any { loaded -> library.sourceCounts.values.all { (it["All"] ?: emptyMap()).keys.none(loaded::equals) } }) {
            library = UnifiedLibrary.EMPTY; index = CatalogIndex(emptyList())
        }
        val prepared = runtime.localLibrary.hot(effective, target, adult, null)
        if (prepared != null) {
            chooseProfileCommit(id, prepared)
            return
        }
        profileEntering = true
        val serial = ++profileEntrySerial
        profileEntryJob = viewModelScope.launch {
            prepareAndCommitProfile(this@DemoViewModel, effective, target, adult, serial, id)
        }
    }

    /**
     * Leaves the parental editor first, then saves and stops everything and returns to the profile
     * list signed out.
     */
    fun switchProfile() {
        if (features.parental.editor != null) {
            features.parental.leave { switchProfile() }
            return
        }
        saveBrowseLocations()
        closeProfileOperations()
        saveProgress()
        stopSession()
        detailsJob?.cancel(); searchJob?.cancel(); previewJob?.cancel()
        authenticated = false; adultUnlocked = false
        index = CatalogIndex(emptyList()); selected = null; episodeChoice = null
        details.clear(); searchBase = emptyList()
        backStack.clear(); lastFocus.clear(); edit = null; confirmation = null
        page = Page.PROFILES
        focusNonce++
    }

    fun profilesSettings() { if (isAdmin) { managedProfile = profile.id; navigate(Page.PROFILE_SETTINGS) } }

    /**
     * At most 6 profiles. A child profile needs a Principal PIN first, after which creation runs
     * again.
     */
    fun createProfile(child: Boolean) {
        if (!isAdmin) return
        if (!administrativeGranted) return authorizeAdministrative { createProfile(child) }
        if (!ProfileLimits.canCreate(repo.family.profiles.size)) { status = tr("Puedes tener hasta 6 perfiles, incluyendo Principal.", "You can have up to 6 profiles, including Principal."); return }
        if (child && !repo.family.hasPin("principal")) return setProfilePin("principal") { createProfile(child) }
        // The draft starts nameless, with avatar -1 and no allowed sources; it exists only in
        // profileDraft until saved.
        val draft = FamilyProfile(UUID.randomUUID().toString(), "", child, avatar = -1, allowedSources = emptySet())
        childReview.reset(); draftPinJob?.cancel(); draftPinHash = null; profileDraft = draft; managedProfile = draft.id
        lastFocus[Page.PROFILE_CREATE] = "draft-name"; navigate(Page.PROFILE_CREATE)
    }

    fun saveProfileDraft() = saveProfileDraft(approved = null)

    /**
     * True only when the protected PIN belongs to the current draft.
     */
    fun hasDraftPin(): Boolean { val id = profileDraft?.id ?: return false; return draftPinHash?.first == id }

    fun setDraftPin(after: () -> Unit = {}) {
        if (!isAdmin || busy) return
        val draft = profileDraft ?: return
        editText("${tr("Crea el PIN de ", "Create PIN for ")}${draft.name}", numeric = true, secret = true, limit = 4) { first ->
            if (!Regex("[0-9]{4}").matches(first)) { status = tr("El PIN debe tener 4 dígitos.", "PIN must have 4 digits."); return@editText }
            editText(tr("Repite el PIN del perfil", "Repeat profile PIN"), numeric = true, secret = true, limit = 4) { second ->
                if (first != second) { status = tr("Los PIN no coinciden.", "PINs do not match."); return@editText }
                busy = true; busyMessage = tr("Protegiendo el PIN…", "Protecting the PIN…")
                draftPinJob = viewModelScope.launch { protectDraftPin(draft, after, second) }
            }
        }
    }

    /**
     * Checks run in order: profile limit for new profiles, name, at least one source, unique name,
     * Principal PIN for children, then consent to no entry PIN. Only then does
     * saveProfileDraftSteps run.
     */
    internal fun saveProfileDraft(approved: FamilyProfile?) {
        if (!isAdmin || busy) return
        val draft = profileDraft ?: return
        if (repo.family.get(draft.id) == null && !ProfileLimits.canCreate(repo.family.profiles.size)) {
            status = tr("Puedes tener hasta 6 perfiles, incluyendo Principal.", "You can have up to 6 profiles, including Principal.")
            return
        }
        if (draft.name.isBlank()) { status = tr("Escribe el nombre del perfil.", "Enter a profile name."); lastFocus.put(page, "draft-name"); focusNonce++; return }
        if (draft.allowedSources.isNullOrEmpty()) { status = tr("Selecciona al menos una lista para este perfil.", "Select at least one source for this profile."); return }
        if (!ProfileNames.available(repo.family.profiles, draft.name, draft.id)) { status = tr("Ya existe un perfil con ese nombre. Elige otro.", "A profile already uses that name. Choose another."); lastFocus.put(page, "draft-name"); focusNonce++; return }
        if (draft.child && !repo.family.hasPin("principal")) return setProfilePin("principal") { saveProfileDraft() }
        if (!hasDraftPin() && entryPinConsent != draft.id) {
            confirmation = Confirmation(
            tr("Crear perfil sin PIN de entrada", "Create profile without an entry PIN"),
            tr("Cualquier persona podrá entrar a este perfil. Aceptas la responsabilidad de quién accede a su contenido. Los controles infantiles y el bloqueo de adultos se conservan; el PIN de Principal seguirá protegiendo los cambios administrativos. ¿Crear este perfil sin PIN de entrada?", "Anyone can enter this profile. You accept responsibility for access to its content. Kids controls and adult protection remain in place; Principal PIN still protects administrative changes. Create this profile without an entry PIN?")
        ) { if (isAdmin && profileDraft?.id == draft.id) { entryPinConsent = draft.id; saveProfileDraft(approved) } }
            return
        }
        busy = true
        busyMessage = tr("Preparando categorías guardadas…", "Preparing saved categories…")
        networkJob = viewModelScope.launch { saveProfileDraftSteps(draft, approved) }
    }

    /**
     * A draft is updated in memory and stored profiles are saved; on the restrictions page the
     * totals are recounted.
     */
    fun saveManaged(p: FamilyProfile) { if (!isAdmin) return; if (profileDraft?.id == p.id) profileDraft = p else repo.family.save(p); profileRevision++; if (page == Page.RESTRICTIONS) countRestrictions() }

    /**
     * Settings of the current profile go through setSetting; other profiles are saved per profile.
     */
    fun setManagedSetting(id: String, key: String, value: String) { if (isAdmin && editingProfile?.id == id) { if (id == profile.id) setSetting(key, value) else repo.setProfileSetting(id, key, value); profileRevision++ } }

    fun chooseAvatar(index: Int) {
        if (!isAdmin) return
        val p = editingProfile ?: return
        // Avatar indexes are kept within -1 to 29.
        saveManaged(p.copy(avatar = index.coerceIn(-1, 29))); back()
    }

    fun openAvatars() { if (isAdmin) { lastFocus[Page.AVATARS] = "avatar-${editingProfile?.avatar ?: 0}"; navigate(Page.AVATARS) } }

    fun openProfileSources() { if (isAdmin) { lastFocus[Page.PROFILE_SOURCES] = repo.sources.firstOrNull()?.let { "profile-list-${it.id}" } ?: "profile-sources-done"; navigate(Page.PROFILE_SOURCES) } }

    /**
     * Loads a child source's entries. Unless every kind's group is already covered and not
     * pending, it merges generated category groups into the profile's access.
     */
    suspend fun prepareChildSource(id: String, source: String): List<Entry> {
        val profile = editingProfile?.takeIf { it.id == id && it.child && ProfileRules.sourceAllowed(source, it) } ?: return emptyList()
        val entries = repo.remote.hydrate(source)
        val covered = MediaKind.entries.all { kind -> ProfileRules.groupKey(source, kind).let { it in profile.categoryAccess && pendingChildGroups.contains("$id|$it").not() } }
        if (covered) return entries
        val generated = childSourceGroups(source, entries)
        val current = editingProfile?.takeIf { it.id == profile.id && it.child && ProfileRules.sourceAllowed(source, it) } ?: return entries
        if (!isAdmin) return entries
        // Pending groups are replaced and new groups added; groups the admin already set are kept.
        val changedKeys = generated.filterKeys { pendingChildGroups.remove("$id|$it") || it !in current.categoryAccess }
        saveManaged(current.copy(categoryAccess = current.categoryAccess + changedKeys))
        return entries
    }

    /**
     * Admin profiles cannot be changed. A null allowed set means every source, so the first toggle
     * starts from all ids.
     */
    fun toggleProfileSource(source: String) {
        if (!isAdmin) return
        val profile = editingProfile?.takeUnless { it.admin } ?: return
        val selected = (profile.allowedSources ?: repo.sources.map { it.id }.toSet()).toMutableSet()
        // Example: with {a, b}, toggling b removes it and added is false; toggling c adds it and
        // added is true.
        val added = selected.add(source) || run { selected.remove(source); false }
        val access = profile.categoryAccess.toMutableMap()
        // A newly added source gives a child empty access for each kind, marked pending until
        // categories are generated.
        if (added && profile.child) MediaKind.entries.forEach { kind -> ProfileRules.groupKey(source, kind).let { if (it !in access) { access[it] = emptySet(); pendingChildGroups += "${profile.id}|$it" } } }
        if (profile.child) {
            childReview.sourcesChanged(profile)
            val updated = profile.copy(allowedSources = selected, categoryAccess = access)
            saveManaged(updated)
            if (added) {
                if (profileDraft?.id != profile.id) childReview.sourceAdded(updated, source)
                viewModelScope.launch { try { prepareChildSource(profile.id, source) } catch (exception: Exception) { if (exception !is CancellationException) status = message(exception) } }
            }
        } else saveManaged(profile.copy(allowedSources = selected, categoryAccess = access))
    }

    fun toggleManagedPreview(kind: MediaKind) {
        if (!isAdmin) return
        val profile = editingProfile ?: return
        val key = "preview-$kind"
        // Live preview is on by default; other kinds are off.
        val current = repo.profileSetting(profile.id, key, if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado")
        repo.setProfileSetting(profile.id, key, if (current == "Activado") "Desactivado" else "Activado")
        profileRevision++
    }

    /**
     * Cache entry for a series progress summary, valid for the same entry instance, revision and
     * owner.
     */
    private data class ProgressSummaryValue(
        val e: Entry,
        val revision: Int,
        val owner: String,
        val value: PlaybackProgress?,
    )

    /**
     * Recents captured before a start; marked says whether admitRecent added the title.
     */
    private data class RecentAttempt(
        val profile: String,
        val source: String,
        val id: String,
        val ids: List<String>,
        val time: Long,
        var marked: Boolean = false
    )

    /**
     * Cache entry for watchStatus, valid for the same resolved entry instance, revision and
     * profile.
     */
    private data class Watched(
        val entry: Entry,
        val revision: Int,
        val profile: String,
        val status: WatchStatus,
    )

    // Starts the most recent entry of the home kind as a preview after a short delay.
    fun schedulePreview() {
        /**
         * A preview already showing the newest recent title of the home kind is left playing.
         */
        if (updatingCatalogs) return
        val visible = session
        if (visible != null && visible.preview && visible.entry.item.kind == homeKind) {
            val first = recent(visible.entry.item.kind).firstOrNull()?.item?.id
            val current = library.group(visible.entry)?.entry?.item?.id
            if (first == current && canPlay(visible.entry)) return
        }
        previewJob?.cancel(); if (session?.preview == true) stopSession()
        val kind = homeKind ?: return; if (page != Page.HOME || !authenticated) return
        /**
         * Previews need the per-kind preview setting, which is on by default only for channels.
         */
        if (setting("preview-$kind", if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado") != "Activado") return
        val chosen = recent(kind).firstOrNull() ?: return
        previewJob =
            viewModelScope.launch {
                try {
                    // After 700 ms the page, kind and permission must still hold.
                    delay(700); if (page != Page.HOME || homeKind != kind || !canPlay(chosen)) return@launch
                    var entry = resolved(chosen)
                    if (entry.item.kind != MediaKind.CHANNEL && !entry.detailsLoaded) entry = repo.remote.details(entry)
                    val episode = if (kind == MediaKind.SERIES) resumeEpisode(entry, true) else null
                    // A series is previewed only when an episode can be chosen.
                    if (kind != MediaKind.SERIES || episode != null) start(entry, episode, kind == MediaKind.CHANNEL, preview = true)
                } catch (e: Exception) { if (e !is CancellationException) status = message(e) }
            }
    }

    /**
     * Turns the preview into normal playback without restarting. Manually seen titles jump to 0,
     * recents are recorded if playback was confirmed, and back returns to the title's catalog or
     * Home.
     */
    fun promotePreview() {
        val current = session ?: return; if (!current.preview || !canPlay(current.entry)) return
        val restart = features.clearForPlayback(current.entry, current.episode)
        if (restart)
            if (alternative.active) alternative.seek(0) else player.seekTo(0)
        session = current.copy(preview = false)
        if (playbackConfirmed) admitRecent()
        if (!current.live) {
            playbackCatalogReturn = current.entry; restorePlaybackCatalog(current.entry)
            playbackReturnFocus = "entry-${library.group(current.entry)?.entry?.item?.id}"; backStack.add(kindPage(current.entry.item.kind))
        } else {
            playbackCatalogReturn = null; backStack.add(Page.HOME)
        }
        page = Page.PLAYER; lastFocus[Page.PLAYER] = "player-play"; stateRevision++
        interact(); focusNonce++
    }

    /**
     * Previews and unplayable titles do not change the remembered engine.
     */
    private fun rememberPlaybackEngine(engine: String) {
        val visible = session ?: return
        if (!visible.preview && canPlay(visible.entry))
            repo.playbackEngine(visible.entry, engine)
    }

    /**
     * Called once the alternative engine shows video.
     */
    fun confirmAlternativeVideo() {
        loadingPlayback = false
        rememberPlaybackEngine("Alternativo")
        admitRecent()
    }

    /**
     * Moves the current title to the alternative engine at the same position; live playback starts
     * at 0.
     */
    fun useAlternativePlayer() {
        val current = session ?: return; if (!canPlay(current.entry)) return
        val playable = current.episode?.locator ?: current.entry.locator ?: return
        // An invalid link leaves playback as it is.
        try { ProviderUrls.validate(playable) } catch (e: Exception) { return }
        val start = if (current.live) 0L else if (alternative.active) alternative.position else player.currentPosition.coerceAtLeast(0L)
        saveProgress(); pictures.newSession()
        player.stop(); player.clearMediaItems()
        videoCompatibility.begin(); playbackError = null
        loadingPlayback = true; playerPanel = null
        alternative.open(playable, start); interact(); focusNonce++
    }

    fun resumePlayback() {
        if (alternative.active) alternative.play() else player.play()
        interact()
    }

    fun pausePlayback() {
        if (alternative.active) alternative.pause() else player.pause()
        saveProgress(); interact()
    }

    /**
     * Progress is saved before the player is released unless persistence is off.
     */
    override fun onCleared() { if (!skipPersistence) saveProgress(); alternative.stop(); player.release() }

    /**
     * Builds per-kind summaries off the main thread; only the newest count for the same profile
     * applies them.
     */
    private suspend fun countRestrictions(
        serial: Int,
        owner: FamilyProfile,
        data: Map<MediaKind, RestrictionIndex>,
    ) {
        try {
            val totals = withContext(Dispatchers.Default) {
                data.mapValues { (_, index) -> index.summary(owner) }
            }
            if (serial == restrictionCountSerial && editingProfile?.id == owner.id) {
                restrictionTotals = totals
            }
        } finally {
            if (serial == restrictionCountSerial) restrictionCounting = false
        }
    }

    private suspend fun loadDetails(play: Boolean, serial: Int, known: Entry, restart: Boolean, resumeRecent: Boolean) {
        try {
            // Browsing waits 180 ms, so moving quickly past titles cancels the load before any
            // request.
            if (!play) delay(180L)
            val requested = repo.remote.details(known)
            // Stale or no-longer-playable results are dropped.
            if (serial != detailSerial || !canPlay(requested)) return
            details[detailKey(requested)] = requested
            metadataRevision++
            if (selected?.let { detailKey(resolved(it)) } == detailKey(requested)) season = requested.episodes.firstOrNull()?.season ?: 1
            if (play) playResolved(requested, restart, resumeRecent)
        } catch (error: Exception) {
            if (error !is CancellationException) {
                detailErrors[detailKey(known)] = message(error)
                status = message(error)
            }
        } finally {
            // Only the newest request clears the busy mark.
            if (detailSerial == serial) detailBusy = null
        }
    }

    /**
     * Records a retry for the playback that owns the token; when retryNotice.error returns false
     * the notice is ignored.
     */
    private suspend fun retryDelayNotice(playbackToken: Long, info: LoadErrorHandlingPolicy.LoadErrorInfo) {
        if (!retryNotice.error(
                playbackToken,
                info.loadEventInfo.loadTaskId,
                info.errorCount
            )
        ) return
        pendingRetry = retryNotice.count
        // Surface the retry count only once playback has been running for a while.
        if (System.currentTimeMillis() - playbackStartedAt >= 5_000L) {
            retryNumber = pendingRetry
        }
    }

    /**
     * Sums every file in the app cache directory plus the image cache, on Dispatchers.IO.
     */
    private suspend fun measuredCacheBytes() = withContext(Dispatchers.IO) {
        getApplication<Application>().cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() } + repo.remote.imageCacheBytes()
    }

    /**
     * Progress messages, the result and errors apply only for the same profile and the newest
     * serial; the result is also saved per profile.
     */
    private suspend fun testConnectionJob(scope: CoroutineScope, owner: String, serial: Int) {
        try {
            val result = ConnectionProbe.run {
                withContext(Dispatchers.Main) {
                    if (owner == profile.id && serial == connectionSerial) {
                        busyMessage = "${tr("Midiendo descarga", "Measuring download")} · $it"
                    }
                }
            }
            scope.ensureActive()
            if (owner == profile.id && serial == connectionSerial) {
                connectionResult = result
                repo.setProfileSetting(
                    owner,
                    "last-connection-test",
                    ConnectionHistory.encode(result)
                )
            }
        } catch (e: Exception) {
            if (e !is CancellationException && owner == profile.id && serial == connectionSerial) {
                status = message(e)
            }
        } finally {
            if (owner == profile.id && serial == connectionSerial) {
                busy = false
            }
        }
    }

    /**
     * Progress is applied on the main thread.
     */
    private suspend fun reportTmdbProgress(serial: Int, progress: TmdbFilterPreparation.Progress) {
        withContext(Dispatchers.Main) { applyTmdbProgress(serial, progress) }
    }

    /**
     * Hydrates the whole section guide or a single channel. For the newest request of the same
     * profile it then bumps sourceRevision so guide readers refresh.
     */
    private suspend fun loadSavedGuides(
        source: String,
        entry: Entry?,
        allMissing: Boolean,
        owner: String,
        serial: Int,
    ) {
        try {
            if (allMissing) repo.remote.hydrateGuide(source, true, session?.takeIf { it.live }?.entry)
            else if (entry != null) repo.remote.hydrateGuideChannel(entry)
            currentCoroutineContext().ensureActive()
            if (owner == profile.id && serial == guideSerial) { sourceRevision += 1; if (page == Page.SPORTS) features.refreshSports() }
        } catch (throwable: Exception) {
            if (throwable !is CancellationException && owner == profile.id && serial == guideSerial) status = message(throwable)
        } finally {
            if (owner == profile.id && serial == guideSerial) guideLoading = false
        }
    }

    /**
     * The sort is stored only if profile, index and browse state are still those captured, so a
     * newer choice wins.
     */
    private suspend fun sortCatalogUpdate(
        owner: String,
        snapshot: CatalogIndex,
        kind: MediaKind,
        state: BrowseState,
        next: String
    ) {
        withContext(Dispatchers.Default) {
            snapshot.rows(
                kind,
                state.category,
                next
            )
        }
        // Only store the new sort if the profile and catalog are still the ones it was computed for.
        if (owner == profile.id && snapshot === index && browse[kind] == state) {
            browse[kind] = state.copy(
                sort = next
            )
        }
    }

    /**
     * Waits for the library of the current view. It is adopted only if the profile is still signed
     * in and in the foreground, and a catalog page then restores its browse location.
     */
    internal suspend fun finishProfileTransition(owner: String) {
        val prepared = runtime.localLibrary.prepare(
            visibleSources.map { it.id },
            profile,
            adultVisible,
            sourceFilter.ifBlank { null },
        ).await()
        if (owner != profile.id || !authenticated || !foregroundActive) return
        adoptLibrary(prepared.library)
        if (page in listOf(Page.LIVE, Page.MOVIES, Page.SERIES)) {
            restoreBrowse(
                when (page) {
                    Page.LIVE -> MediaKind.CHANNEL
                    Page.MOVIES -> MediaKind.MOVIE
                    else -> MediaKind.SERIES
                },
            )
        }
    }

    internal suspend fun finishSourceUpdate() {
        runtime.groupingWriter.finishPending()
    }

    internal suspend fun connection(id: String): ConnectionConfig? =
        repo.remote.config(id)

    /**
     * Example: "Name · EPG: <read> programmes read · <matched> matched".
     */
    internal fun guideProgress(
        config: ConnectionConfig,
        read: Int,
        matched: Int,
    ) {
        busyMessage =
            "${config.name} · EPG: ${count(read)}${
                tr(
                    " programas leídos · ",
                    " programmes read · ",
                )
            }${count(matched)}${tr(" vinculados", " matched")}"
    }

    /**
     * Runs [action] once administrative rights are granted: at once when they already are or
     * Principal has no PIN, otherwise after Principal's PIN is entered.
     */
    fun authorizeAdministrative(action: () -> Unit) {
        // Non-admins are refused without running the action.
        if (!isAdmin) return
        if (administrativeGranted || !repo.family.hasPin("principal")) {
            // Without a PIN the grant is given at once, so callers that check it again pass.
            administrativeGranted = true
            action()
            return
        }
        editText(tr("PIN de Principal", "Principal PIN"), secret = true, numeric = true, limit = 4) { value ->
            viewModelScope.launch { authorizeAdminBlock(action, value) }
        }
    }

    /** Asks for a new 4-digit PIN twice and stores it for the profile [id], then runs [after]. */
    fun setProfilePin(id: String, after: () -> Unit = {}) {
        // The PIN must be 4 digits and typed twice alike before storeProfilePin runs.
        if (!isAdmin) return
        val hadPin = repo.family.hasPin(id)
        editText(tr("Crea un PIN de 4 dígitos", "Create a 4-digit PIN"), secret = true, numeric = true, limit = 4) { first ->
            if (!Regex("[0-9]{4}").matches(first)) {
                status = tr("El PIN debe tener 4 dígitos.", "The PIN must have 4 digits.")
                return@editText
            }
            editText(tr("Repite el PIN", "Repeat the PIN"), secret = true, numeric = true, limit = 4) { second ->
                if (first != second) status = tr("Los PIN no coinciden.", "PINs do not match.")
                else viewModelScope.launch { storeProfilePin(after, id, second, hadPin) }
            }
        }
    }

    /** Opens the category restrictions of profile [id], on [source] or its first allowed source. */
    fun openRestrictions(id: String, source: String? = null) {
        // The restrictions page opens on the channel kind with no category or search, on the given
        // source or the profile's first allowed one.
        if (!isAdmin) return
        managedProfile = id
        val owner = editingProfile ?: return
        val first = source ?: repo.sources.firstOrNull { ProfileRules.sourceAllowed(it.id, owner) }?.id ?: repo.sourceId
        restrictionKind = MediaKind.CHANNEL
        restrictionTitles = false
        restrictionCategory = null
        restrictionQuery = ""
        navigate(Page.RESTRICTIONS)
        loadRestrictionSource(first)
    }

    /** Loads the categories of [source] for the profile being edited; a newer load supersedes it. */
    fun loadRestrictionSource(source: String) {
        // Clears the previous source's data first; the generation number goes to
        // prepareRestrictions with the kind being shown.
        restrictionJob?.cancel()
        restrictionSource = source
        restrictionIndices = emptyMap()
        restrictionData = null
        restrictionTotals = emptyMap()
        restrictionTitles = false
        restrictionCategory = null
        // If no profile is being edited, the data stays cleared and no load starts.
        val owner = editingProfile ?: return
        val generation = ++restrictionGeneration
        restrictionLoading = true
        restrictionFocusReset++
        restrictionJob = viewModelScope.launch { prepareRestrictions(source, owner, generation, restrictionKind) }
    }

    fun restrictionKind(kind: MediaKind) {
        restrictionKind = kind
        // Switching kind shows the already loaded index for it, or null.
        restrictionData = restrictionIndices[kind]
        restrictionTitles = false
        restrictionCategory = null
        restrictionFocusReset++
    }

    fun closeRestrictionTitles() {
        restrictionTitles = false
        restrictionFocusReset++
    }

    /** Hides a visible category of the current source and kind, or allows a hidden one. */
    fun toggleRestriction(category: String) {
        // Example: toggling a visible "News" category blocks it. Toggling it again unblocks it
        // and, when the group has an access list, adds "News" to that list.
        val p = editingProfile ?: return
        val key = ProfileRules.categoryKey(restrictionSource, restrictionKind, category)
        val group = ProfileRules.groupKey(restrictionSource, restrictionKind)
        val access = p.categoryAccess[group]
        // A category counts as visible when the group has no access list or lists it, and it is
        // not blocked.
        val visible = access?.contains(category) != false && key !in p.blockedCategories
        saveManaged(
            if (visible) p.copy(blockedCategories = p.blockedCategories + key)
            else p.copy(
                blockedCategories = p.blockedCategories - key,
                categoryAccess = if (access == null) p.categoryAccess else p.categoryAccess + (group to access + category),
            )
        )
    }

    fun selectAllRestrictionCategories(visible: Boolean) {
        val p = editingProfile ?: return
        val data = restrictionData ?: return
        saveManaged(data.selectAllCategories(p, restrictionSource, restrictionKind, visible))
    }

    fun openSettingsWindow(request: ChoiceRequest) {
        settingsWindow = request
        // The choice window opens on its own page.
        navigate(Page.CHOICES)
    }

    fun closeSettingsWindow() {
        settingsWindow = null
        focusNonce++
    }

    fun selectSettingsSection(section: String) {
        settingsSection = section
    }

    /** One requester per focus key, so a row can name its neighbours as d-pad targets. */
    fun rememberFocus(key: String): FocusRequester = focusRequesters.getOrPut(key) { FocusRequester() }

    /**
     * Stored profiles win unless a draft with that id is being edited; names are trimmed and must
     * be unique.
     */
    fun changeProfileName(id: String) {
        val p = repo.family.get(id)?.takeIf { profileDraft?.id != id } ?: editingProfile?.takeIf { it.id == id } ?: return
        editText(tr("Nombre del perfil", "Profile name"), p.name, limit = 40) { value ->
            val name = value.trim()
            if (name.isBlank()) status = tr("Escribe el nombre del perfil.", "Enter a profile name.")
            else if (!ProfileNames.available(repo.family.profiles, name, id)) status = tr("Ya existe un perfil con ese nombre. Elige otro.", "A profile already uses that name. Choose another.")
            else saveManaged(p.copy(name = name))
        }
    }

    /** Moves the profile to the next avatar, wrapping from the last (29) back to none (-1). */
    fun cycleAvatar(id: String) {
        val p = editingProfile?.takeIf { it.id == id } ?: repo.family.get(id) ?: return
        // Example: 28 becomes 29, and 29 becomes -1.
        saveManaged(p.copy(avatar = if (p.avatar >= 29) -1 else p.avatar + 1))
    }

    internal suspend fun loadLocalLibrary() {
        runtime.libraries.clearMemory()
    }

    internal suspend fun saveCatalogs() {
        repo.remote.releaseForUpdate()
    }

    internal suspend fun saveCatalog(id: String) {
        repo.remote.cache.evictMemory(id)
    }

    /**
     * Resets the selection and focuses the search summary or its all-categories entry.
     */
    fun selectFavoriteKind(kind: MediaKind?) { favoriteKind = kind; selected = null; episodeChoice = null; searchIndex = 0; lastFocus[Page.SEARCH] = if (kind == null) "search-total" else "search-cat-all"; focusNonce++ }

    fun toggleProfileEntryPin(id: String) {
        val p = editingProfile?.takeIf { it.id == id } ?: return
        saveManaged(p.copy(entryPinEnabled = !p.entryPinEnabled))
    }

    fun deleteProfile(id: String) {
        // Principal can never be deleted.
        if (!isAdmin || id == "principal") return
        if (!administrativeGranted && repo.family.hasPin("principal")) return authorizeAdministrative { deleteProfile(id) }
        val p = repo.family.get(id) ?: return
        confirmation = Confirmation(
            tr("Eliminar perfil", "Delete profile"),
            tr("¿Eliminar el perfil ${p.name}?", "Delete the profile ${p.name}?")
        ) {
            // The profile's settings, history, kids plan and recent pictures go with it.
            repo.family.delete(id)
            repo.clearProfileData(id)
            runtime.features.deleteProfile(id)
            runtime.frames.clear(id)
            profileRevision++
            back()
        }
    }
}
