package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import kotlinx.coroutines.Job

internal class DemoViewModel(application: Application) : AndroidViewModel(application) {
    internal var detailSerial = 0
    internal var profileEntrySerial = 0
    internal var draftPinHash: Pair<String, String>? = null
    private val lastFocus: MutableMap<Page, String> = mutableMapOf()
    internal var administrativeGranted = false
    private var detailsJob: Job? = null
    private var editingSource: String? = null
    private var liveFull = false
    private var networkJob: Job? = null
    private var playbackCatalogReturn: Entry? = null
    private var playbackReturnFocus: String? = null
    private var previewJob: Job? = null
    private var profileEntryJob: Job? = null
    private var searchKind: MediaKind? = null
    private val backStack: MutableList<Page> = mutableListOf()
    private val childReview = ChildContentReview()
    private val guidePosition = GuidePosition()
    private val focusRoutes = UiFocusRoutes()
    private val filters = FilterState()
    private val features = AppFeatures()

    fun navigate(target: Page) {
        // While catalogs are updating every navigation request is ignored; back() offers to cancel
        // the update instead.
        if (updatingCatalogs) return
        if (target != page) pauseTmdbPreparation()
        // Admin pages need a fresh grant. Once it is given, the same navigation runs again and
        // passes this check because administrativeGranted is now true.
        if (isAdmin && target in setOf(Page.PROFILE_SETTINGS, Page.PROFILE_CREATE, Page.RESTRICTIONS, Page.PROFILE_SOURCES, Page.WIZARD) && !administrativeGranted) {
            authorizeAdministrative { navigate(target) }
            return
        }
        // With the parental editor open on these pages, leave() decides whether leaving is allowed
        // and then retries the navigation.
        if (page != target && features.parental.editor != null && page in setOf(Page.KIDS_PLAN, Page.PROFILE_PREFERENCES)) {
            features.parental.leave { navigate(target) }
            return
        }
        if (page != target) saveBrowseLocations()
        // A signed-in profile whose access is not allowed can only reach the lock or the profile
        // list. Any other target is sent to KIDS_LOCK.
        if (authenticated && !features.access().allowed && target !in setOf(Page.KIDS_LOCK, Page.PROFILES)) { page = Page.KIDS_LOCK; return }
        if (!authenticated && target !in setOf(Page.INTRO, Page.PROFILES)) return
        // Los perfiles no administradores no acceden a administración,
        // ajustes de perfil ni plan diario.
        if (!isAdmin && target in setOf(Page.PROFILE_SETTINGS, Page.RESTRICTIONS, Page.WIZARD, Page.PROFILE_CREATE, Page.AVATARS, Page.PROFILE_SOURCES, Page.KIDS_PLAN, Page.CAPTIONS, Page.PROFILE_PREFERENCES)) return
        if (target == Page.SPORTS && profile.child && !profile.sportsEnabled) {
            setStatus(tr("Deportes no está habilitado para este perfil.", "Sports is not enabled for this profile."))
            return
        }
        // Same-page requests stop here, after the status and permission checks. The steps below
        // (session stops, back stack push) only run on a real page change.
        if (target == page) return
        if (page == Page.LISTS) applySourceSelection()
        if (page == Page.FILTER && target == Page.TITLE_DETAILS)
            // Remembers the opened entry so Back from the details page lands on it.
            selected?.let { lastFocus[Page.FILTER] = "filter-entry-${it.item.id}" }
        if (target == Page.HOME) { setHomeKind(MediaKind.CHANNEL); lastFocus[Page.HOME] = "home-CHANNEL" }
        if (target == Page.PROFILE_SETTINGS) lastFocus[target] = "manage-principal"
        if (target == Page.SETTINGS) { settingsSection = "General"; lastFocus[target] = "settings-General" }
        if (target == Page.SPORTS) lastFocus[target] = "sport-FOOTBALL"
        if (target == Page.GUIDE) { guidePosition.channel = null; guidePosition.time = null; lastFocus[target] = "guide-now" }
        // With three or fewer sources focus starts on "all". Otherwise it starts on the first
        // source row, which always exists when the size is above three.
        if (target == Page.LISTS) lastFocus[target] = if (permittedSources.size <= 3) "sources-all" else "source-row-${permittedSources.firstOrNull()?.id}"
        if (target == Page.FAVORITES) lastFocus[target] = "search-total"
        if (target == Page.COLLECTIONS) lastFocus[target] = "collections-create"
        if (page in listOf(Page.LIVE, Page.SPORTS) && target != Page.PLAYER && session?.live == true) stopSession()
        // Previews and pending detail loads never survive a page change. A live session only
        // survives leaving Live or Sports for the player.
        previewJob?.cancel(); if (session?.preview == true) stopSession(); detailsJob?.cancel()
        if (page == Page.PLAYER) stopSession()
        // These pages reset the stack to just HOME. PLAYER is never pushed, so Back from the
        // player skips back over it.
        if (target in listOf(Page.FAVORITES, Page.REMINDERS, Page.STATS, Page.COLLECTIONS, Page.FILTER)) { backStack.clear(); backStack += Page.HOME }
        else if (page != Page.PLAYER) backStack += page
        page = target
        if (target in listOf(Page.LIVE, Page.SPORTS, Page.GUIDE)) loadSavedGuides()
        if (target in listOf(Page.LIVE, Page.MOVIES, Page.SERIES)) restoreBrowse(when (target) {
            Page.LIVE -> MediaKind.CHANNEL
            Page.MOVIES -> MediaKind.MOVIE
            else -> MediaKind.SERIES
        })
        // Bumping the nonce makes the UI apply the stored focus for the new page.
        focusNonce++
    }

    /**
     * Returns true when handled here and false at PROFILES or HOME, letting the caller exit.
     * Overlays and dialogs close before any page-level step.
     */
    fun back(): Boolean {
        if (updatingCatalogs) {
            if (confirmation != null) confirmation = null else askCancelCatalogUpdate()
            return true
        }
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
        // Cancels the profile entry in progress. The serial also changes, so the cancelled entry
        // no longer matches the current one.
        if (profileEntering) { profileEntryJob?.cancel(); profileEntrySerial++; profileEntering = false; focusNonce++; return true }
        // Browse positions are saved before any later step can leave the page.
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
                setEpisodeChoice(null)
                lastFocus[page] = "search-kind-$previous"
                focusNonce++
                return true
            }
        }
        if (page == Page.SETTINGS) {
            val current = lastFocus[page]
            if (current != null && !current.startsWith("settings-") && !current.startsWith("header-")) {
                val option = "settings-$settingsSection"
                lastFocus[page] = option
                // If no route accepts the request, the nonce bump reapplies the stored focus
                // instead.
                if (!focusRoutes.request(option)) focusNonce++
                return true
            }
        }
        if (page == Page.FILTER) {
            val current = lastFocus[page]
            if (!current.isNullOrBlank() && current.startsWith("filter-entry-")) {
                lastFocus[page] = "filter-kind-${filters.kind}"
                if (!focusRoutes.request("filter-results")) focusNonce++
                return true
            }
        }
        if (page == Page.GUIDE) {
            val current = lastFocus[page]
            if (!current.isNullOrBlank() && (current.startsWith("guide-channel-") || current.startsWith("guide-program-"))) {
                lastFocus[page] = "guide-now"
                focusNonce++
                return true
            }
        }
        if (page == Page.LISTS) applySourceSelection()
        if (page in listOf(Page.SETTINGS, Page.LISTS, Page.COLLECTIONS, Page.REMINDERS, Page.STATS, Page.PROFILE_SETTINGS, Page.GUIDE, Page.SPORTS, Page.FAVORITES, Page.FILTER)) {
            // Going back to HOME drops the admin grant, so admin pages ask again.
            backStack.clear(); administrativeGranted = false
            if (session?.live == true) stopSession()
            page = Page.HOME; setHomeKind(MediaKind.CHANNEL); lastFocus[page] = "home-CHANNEL"; focusNonce++
            return true
        }
        // In the wizard, Back returns to step 0 first. When editing a source it leaves the page
        // instead.
        if (page == Page.WIZARD && wizardStep > 0 && editingSource == null) {
            wizardStep = 0
            lastFocus.remove(page); focusNonce++; return true
        }
        // A draft profile is discarded along with its PIN hash and review state, and the page is
        // still popped below.
        if (page == Page.PROFILE_CREATE && profileDraft != null) {
            draftPinHash = null; profileDraft = null; childReview.reset()
            setManagedProfile("principal")
        }
        if (page == Page.WIZARD) networkJob?.cancel()
        detailsJob?.cancel()
        // Captured before page changes, since only a return from PLAYER restores the catalog.
        val playbackEntry = playbackCatalogReturn.takeIf { page == Page.PLAYER }
        // A live player opened from Live, Sports or Home returns to that
        // page's preview instead of stopping playback.
        if (page == Page.PLAYER) {
            val returnPage = backStack.lastOrNull() ?: Page.HOME
            val liveOrigin = session?.live == true && returnPage in listOf(Page.LIVE, Page.SPORTS, Page.HOME)
            // Not from a live origin, failed, or still loading: playback stops and the normal pop
            // below runs.
            if (!liveOrigin || playbackError != null || loadingPlayback) {
                detailsJob?.cancel(); detailSerial++; setDetailBusy(null); stopSession()
            } else {
                // The live session keeps running and the player is left by popping its origin
                // page.
                liveFull = false; page = backStack.removeAt(backStack.lastIndex)
                if (page == Page.HOME) {
                    // Home reanuda con el foco en el preview.
                    session = session?.copy(preview = true)
                    setHomeKind(MediaKind.CHANNEL)
                    lastFocus[page] = "home-preview"
                } else {
                    lastFocus[page] = if (page == Page.SPORTS) "sports-preview" else "live-preview"
                }
                controls = false; focusNonce++
                return true
            }
        }
        if (page == Page.SEARCH) { backStack.clear(); page = Page.HOME; setHomeKind(MediaKind.CHANNEL); lastFocus[page] = "home-CHANNEL"; focusNonce++; return true }
        // Back on HOME is not handled here; the grant is dropped before the caller exits.
        if (page == Page.HOME) { administrativeGranted = false; return false }
        // Read now because page is reassigned below.
        val playbackOrigin = (if (page == Page.PLAYER) playbackReturnFocus else null)
        // Guards against PLAYER entries left on the stack. Returning into the player is never a
        // Back target.
        while (backStack.lastOrNull() == Page.PLAYER) backStack.removeAt(backStack.lastIndex)
        if (page in listOf(Page.LIVE, Page.SPORTS) && session?.live == true) stopSession()
        // An empty stack falls back to HOME.
        page = if (backStack.isEmpty()) Page.HOME else backStack.removeAt(backStack.lastIndex)
        // Returning to the catalog page for the played item's kind restores that catalog.
        // Otherwise focus goes back to where playback started, except on HOME.
        if (playbackEntry != null && page == kindPage(playbackEntry.item.kind)) {
            restorePlaybackCatalog(playbackEntry)
        } else if (playbackOrigin != null && page != Page.HOME) {
            lastFocus[page] = playbackOrigin
        }
        if (page == Page.HOME) { setHomeKind(MediaKind.CHANNEL); lastFocus[Page.HOME] = "home-CHANNEL" }
        focusNonce++
        return true
    }

    /**
     * Re-reads the library.
     */
    fun reloadLibrary() = loadLibrary()
}
