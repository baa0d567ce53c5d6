/*
 * Creates the view model's runtime and repository and settles which profile is current, creating
 * and saving a default one when none is stored. From that profile it derives whether the user is
 * authenticated and which page opens first. Most screen values are Compose state seeded from the
 * repository at construction, and the profile-scoped lists are read for that profile's id.
 * loadSavedGuides fetches guide data for the current page or live channel in a viewModelScope
 * coroutine. It uses guideSerial and the profile id to drop stale results, and it clears
 * guideLoading only for the newest request.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.UnifiedLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built first, because repo and everything seeded from it below are taken from this runtime.
     */
    val runtime = PlayerRuntime(application)
    val repo = runtime.repository
    /**
     * getString gives null when the key was never stored, so fromJson receives null on a first
     * run.
     */
    private val initialRequest = AppNavigationRequest.fromJson(
        repo.settings.getString("app.navigation.request", null)
    )
    /**
     * With no stored profile, a default one is created and saved as current, so later
     * currentProfile() calls return it.
     */
    val profile: FamilyProfile = repo.currentProfile()
        ?: repo.createProfile(
            getApplication<Application>().getString(R.string.default_profile),
            emojiAvatar("◉", "#4f8cff").id,
        ).also { repo.saveCurrentProfile(it.id) }
    /**
     * A child profile counts as authenticated only while it is still the stored current profile.
     */
    val authenticated: Boolean = repo.settings.getBoolean("app.authenticated.${profile.id}", false) &&
        (!profile.child || profile.id == repo.currentProfile()?.id)
    var adultVisible by mutableStateOf(false)
    /**
     * Read once at construction, so a PIN set or removed later is not reflected here.
     */
    val hasPin: Boolean = repo.hasProfilePin(profile.id)
    /**
     * Starts at HOME when authenticated and at AUTH otherwise.
     */
    private var pageState by mutableStateOf(if (authenticated) Page.HOME else Page.AUTH)
    /**
     * While an authenticated user lacks access, the getter returns KIDS_LOCK in place of the
     * stored page. The setter still stores the requested page, so a HOME set during the lock shows
     * once access is allowed again.
     */
    var page: Page
        get() = if (authenticated && !features.access().allowed) Page.KIDS_LOCK else pageState
        set(value) {
            pageState = value
            // Entering ADMIN marks the admin component active. It is skipped when the application
            // is not a BriroTixApplication.
            if (value == Page.ADMIN) admin?.active = true
        }
    /**
     * Seeded from the repository when the view model is built; the profile-scoped values below use
     * the profile resolved above.
     */
    var device by mutableStateOf(repo.device)
    var settings by mutableStateOf(repo.settings)
        private set
    var profiles by mutableStateOf(repo.profiles())
    var sources by mutableStateOf(repo.sources())
    var shelf by mutableStateOf(repo.shelf(profile.id))
    var recents by mutableStateOf(repo.recents(profile.id))
    var appUpdate by mutableStateOf<AppRelease?>(null)
    var appUpdateDownload by mutableStateOf<AppUpdateDownloadState?>(null)
    var appUpdateResult by mutableStateOf<AppUpdateDownloadResult?>(null)
    var appUpdateDialogKey by mutableStateOf("")
    var appUpdateDialogDismissedKey by mutableStateOf<String?>(null)
    var appUpdateCheckBusy by mutableStateOf(false)
    var appUpdateDownloadJob: Job? = null
    val favoriteCategorySnapshots = mutableStateListOf<FavoriteCategorySnapshot>()
    var featuredTile by mutableStateOf<Entry?>(null)
    var favoriteVersion by mutableStateOf(0)
    var sourceFilter by mutableStateOf(repo.loadSourceSelection())
    var reminders by mutableStateOf(repo.reminders(profile.id))
    var history by mutableStateOf(repo.watchHistory(profile.id))
    var savedFilters by mutableStateOf(repo.smartFilters(profile.id))
    var loading by mutableStateOf(false)
    var stale by mutableStateOf(false)
    var status by mutableStateOf("")
    var selected by mutableStateOf<Entry?>(null)
    var session by mutableStateOf<Session?>(null)
    var query by mutableStateOf("")
    var searchScope by mutableStateOf("Todo")
    var searchSort by mutableStateOf("Relevancia")
    var searchGenre by mutableStateOf("Todos")
    var searchYear by mutableStateOf("Todos")
    var searchDuration by mutableStateOf("Todas")
    var searchAvailability by mutableStateOf(repo.loadAvailabilityFilter())
    var searchBase by mutableStateOf(emptyList<Entry>())
    var autoPlayDeclined by mutableStateOf(false)
    var pipRequested by mutableStateOf(false)
    var pipEnabled by mutableStateOf(false)
    var inAppPip by mutableStateOf(false)
    var inAppPipPosition by mutableStateOf<PipStoredPosition?>(null)
        private set
    var savedInAppPipPosition by mutableStateOf(repo.loadPictureInPicturePosition())
    var adminSection by mutableStateOf("Dashboard interno")
    var credentialError by mutableStateOf(false)
    var pinAttempts by mutableStateOf(0)
    var sourceRevision by mutableStateOf(0)
    var sync by mutableStateOf(SyncPolicy())
    var logs by mutableStateOf(emptyList<Diagnostic>())
    var sourcePage by mutableStateOf(0)
    var catalogTotal by mutableStateOf(0)
    var krockUrl by mutableStateOf("")
    var krockUsername by mutableStateOf("")
    var krockPassword by mutableStateOf("")
    var importUrl by mutableStateOf("")
    var importToken by mutableStateOf("")
    /**
     * Holds the current query until the debounced flow first emits.
     */
    val debouncedQuery by runtime.query.debounced.collectAsState(query)
    val remote = repo.remote
    val catalog = remote.cache
    val validation = SourceValidationStore(getApplication())
    private val importer = runtime.importer
    val usage = UsageTracker(getApplication(), repo)
    val admin = (application as? BriroTixApplication)?.admin
    /**
     * The UI language is read from stored settings once, at construction.
     */
    val strings = AppStrings(repo, settings.get(DemoSettings.LANGUAGE).toLanguage())
    /**
     * The message lambda falls back to a localised Local error when the throwable has no message;
     * tr inside it resolves to this class's tr.
     */
    val features = AppFeatures(getApplication(), repo, viewModelScope, strings,
        tr = { es, en -> if (strings.active == com.brirotix.player.localization.AppLanguage.SPANISH) es else en },
        message = { error -> error.message ?: tr("Error local", "Local error") })

    /**
     * The Spanish text is returned only for SPANISH, and every other active language gets the
     * English text, so tr("Cerrar", "Close") gives Close for any non-Spanish language.
     */
    fun tr(es: String, en: String): String =
        if (strings.active == com.brirotix.player.localization.AppLanguage.SPANISH) es else en

    /**
     * Read from repo.syncRunning on every access, not stored.
     */
    val updatingCatalogs get() = repo.syncRunning.value
    var index by mutableStateOf(CatalogIndex.from(emptyList()))
        private set
    private var library: UnifiedLibrary? = null
    private var favoriteRows = emptyList<Entry>()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var favoriteJob: Job? = null
    private var guideJob: Job? = null
    /**
     * Raised by each loadSavedGuides call; a guide coroutine whose captured serial no longer
     * matches it is stale.
     */
    private var guideSerial = 0
    private var libraryJob: Job? = null
    private var libraryLoadSerial = 0
    private var indexWarmup: Job? = null
    private var indexSerial = 0
    private var ready = false
    private val watchCache = HashMap<String, Watched>()
    private var filteredCacheKey = ""
    private val filteredResults = mutableMapOf<String, List<Entry>>()
    var libraryLoading by mutableStateOf(false)
    var libraryLoadMessage by mutableStateOf("")
    var libraryLoadError by mutableStateOf<String?>(null)


    /**
     * On GUIDE or SPORTS it refreshes the whole guide of sectionSource(page). Elsewhere it loads
     * the guide of one channel, taken from a live session first and the focused entry second, so
     * with a live session on channel A and focus on channel B only A is loaded.
     */
    fun loadSavedGuides(focusedEntry: Entry? = null) {
        // Guide loads are skipped while catalogs are syncing.
        if (updatingCatalogs) return
        // Cancels the previous load; the serial check below still guards results that arrive after
        // the cancel request.
        guideJob?.cancel()
        val serial = ++guideSerial
        val owner = profile.id
        val full = page in setOf(Page.GUIDE, Page.SPORTS)
        // A session that is not live is ignored, so the focused entry is used in its place.
        val live = session?.takeIf(Session::live)
        val entry = live?.entry ?: focusedEntry
        // GUIDE and SPORTS pages load the whole guide for the section source. Other pages load
        // only the channel of a live session or of the focused entry, and return when there is
        // neither.
        val source = (if (full) sectionSource(page) else entry?.item?.sourceId) ?: return
        // The spinner shows only when the needed guide data is not already cached.
        val pending = if (full) {
            source !in repo.remote.cache.guideReady
        } else if (entry != null) {
            !repo.remote.cache.guideChannelReady(entry)
        } else {
            false
        }
        guideLoading = pending
        guideJob = viewModelScope.launch {
            // Failures, including a cancellation, are caught here, so onSuccess is skipped and
            // execution still reaches the flag check below.
            runCatching {
                // A channel guide is keyed by guideKey, or by the item id when guideKey is null.
                if (full) remote.refreshGuide(source)
                else if (entry != null) remote.loadGuide(source, entry.guideKey ?: entry.item.id)
            }.onSuccess {
                // Results are dropped if a newer guide request started or the profile changed
                // meanwhile.
                if (serial != guideSerial || owner != profile.id) return@onSuccess
                refreshGuideData(source)
                // A full refresh of the filtered source may change the library, so the current one
                // is re-adopted when it is still valid.
                if (full && this@DemoViewModel.sourceFilter == source &&
                    runtime.localLibrary.current(runtime.libraries.current())
                ) adoptLibrary(runtime.libraries.current())
            }
            // Only the latest request clears the flag, so an older one cannot hide a newer load's
            // spinner.
            if (serial == guideSerial) guideLoading = false
        }
    }


}
