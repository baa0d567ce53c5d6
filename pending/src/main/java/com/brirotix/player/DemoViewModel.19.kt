package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val player = ExoPlayer.Builder(application).build()

    private var detailSerial = 0
    private var foregroundActive = true
    private var skipPersistence = false
    private var tmdbSyncJob: Job? = null
    private var profileEntrySerial = 0
    private var connectionSerial = 0
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var indexSerial = 0
    private var draftPinHash: Pair<String, String>? = null
    private var searchJob: Job? = null
    private var searchScope: String? = null
    private var searchKind: MediaKind? = null
    private var homeTouched = false
    private var libraryLoadSerial = 0
    private val browseVisited = mutableSetOf<MediaKind>()

    private fun closeProfileOperations() {
        // Pending local-library work is cancelled only while catalogs are updating.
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
        // Bumping the serials gives later results new numbers, so results from cancelled work
        // carry outdated ones.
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

    fun onStop() {
        // When persistence is skipped, stopping leaves all state untouched.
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
        // Leaving the app outside the intro ends the session and returns to profile selection.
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
        // Adult unlock is dropped on stop, and the index is rebuilt in the background so unlocked
        // items disappear.
        if (hasPin && adultUnlocked) {
            adultUnlocked = false
            viewModelScope.launch { rebuildIndex() }
        }
    }

    fun confirmedExit() {
        administrativeGranted = false
        tmdbSyncJob?.cancel(); tmdbSyncRunning = false
        // Clearing the seen flag makes the intro show again on the next start.
        runtime.setIntroSeen(false)
        introGate.reset()
    }

    fun finishIntro() {
        runtime.setIntroSeen(true)
        player.stop(); player.clearMediaItems()
        page = Page.PROFILES
        loadingPlayback = false
        // The page is already PROFILES here, so its remembered focus is cleared.
        lastFocus.remove(page)
        focusNonce++
    }

    fun canPlay(entry: Entry): Boolean {
        if (!authenticated || !features.access().allowed) return false
        val group = library.group(entry) ?: return false
        // A "@unified" entry is playable when its group has any member. Any other entry must
        // itself be allowed and have an allowed member with the same detail key.
        return if (entry.item.sourceId == "@unified") {
            group.members.isNotEmpty()
        } else ProfileRules.allowed(entry, profile, adultVisible) && group.members.any {
            detailKey(it) == detailKey(entry) && ProfileRules.allowed(it, profile, adultVisible)
        }
    }

    fun chooseProfile(id: String) {
        // Ignores repeated picks while an entry is already in progress.
        if (profileEntering) return
        val target = repo.family.get(id) ?: return
        closeProfileOperations()
        val pinId = ProfileRules.entryPinId(target, repo.family.hasPin(id), repo.family.profiles.any(FamilyProfile::child))
        // A null PIN id means no PIN is required, so the profile is entered directly.
        if (pinId == null) {
            chooseProfileEnter(id, target)
            return
        }
        val effective = SourceSelection.effective(repo.sources.filter { ProfileRules.sourceAllowed(it.id, target) }.map(DemoSource::id), repo.sourceSelection(id))
        // The library is prepared before the PIN is asked, so loading can overlap typing.
        runtime.localLibrary.prepare(effective, target, !target.child && !hasPin && repo.profileSetting(id, "hide-adult", "Desactivado") != "Activado", null)
        editText(tr("PIN de ", "PIN for ") + (repo.family.get(pinId)?.name ?: target.name), secret = true, numeric = true, maxLength = 4) { pin ->
            profileEntering = true
            val serial = ++profileEntrySerial
            profileEntryJob = viewModelScope.launch {
                chooseProfileAttempt(serial, pinId, pin, id, target)
            }
        }
    }

    private fun chooseProfileCommit(id: String, prepared: PreparedLibrary) {
        // Saving runs before repo.selectProfile so it happens while the previous profile is still
        // selected.
        saveBrowseLocations()
        saveProgress()
        stopSession()
        // Bumping these serials gives later work new numbers, so jobs started for the previous
        // profile carry outdated ones.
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
        // After a profile is entered, the app always starts on HOME with the channel row focused,
        // whatever page was open before.
        backStack.clear(); lastFocus.clear(); page = Page.HOME; homeTouched = true; homeKind = MediaKind.CHANNEL; lastFocus[Page.HOME] = "home-CHANNEL"; stateRevision++; profileRevision++
        profileEntering = false
        focusNonce++
        adoptLibrary(prepared.library)
        // A profile whose feature access is denied lands on KIDS_LOCK, and guides and sports are
        // not loaded.
        if (!features.access().allowed) page = Page.KIDS_LOCK else {
            loadSavedGuides()
            features.refreshSports()
        }
    }

    private fun chooseProfileEnter(id: String, target: FamilyProfile) {
        val effective = SourceSelection.effective(repo.sources.filter { ProfileRules.sourceAllowed(it.id, target) }.map(DemoSource::id), repo.sourceSelection(id))
        // Adult content is shown only for a non-child profile, with no PIN set and "hide-adult"
        // not "Activado".
        val adult = !target.child && !hasPin && repo.profileSetting(id, "hide-adult", "Desactivado") != "Activado"
        repo.remote.retainForView(effective.toSet())
        // A large library is dropped when any selected source has no counts in it.
        if (library.groups.size > 50000 && effective.any { loaded -> library.sourceCounts.values.all { (it["All"] ?: emptyMap()).keys.none(loaded::equals) } }) {
            library = UnifiedLibrary.EMPTY; index = CatalogIndex(emptyList())
        }
        // A ready library is committed at once; otherwise entry finishes in a coroutine tagged
        // with a fresh serial.
        val prepared = runtime.localLibrary.hot(effective, target, adult, null)
        if (prepared != null) {
            chooseProfileCommit(id, prepared)
            return
        }
        profileEntering = true
        val serial = ++profileEntrySerial
        profileEntryJob = viewModelScope.launch {
            chooseProfileEnterLoad(effective, target, adult, serial, id)
        }
    }

    fun switchProfile() {
        // An open parental editor is left first, and switching resumes from its callback.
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

}
