/*
 * Keeps Compose-observable UI state for per-profile extras and persists it through the runtime
 * feature store. These extras are custom folders, manual watched marks, search genre hints,
 * viewing-time accounting, kids plan editing, a cached sports agenda and event reminders.
 * Mutations write to the store and then raise revision, so readers that touch revision, such as
 * collections() and reminders(), recompose. A periodic tick() samples usage, flushes books,
 * enforces kids access and raises quota and reminder prompts. Coroutines capture the profile id
 * and a generation counter (operationGeneration or serial), and drop their results once onStop,
 * releaseForUpdate or a newer load has moved that counter on.
 */
package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.ContentGenres
import com.brirotix.player.domain.DayRule
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsAccess
import com.brirotix.player.domain.KidsLimitMode
import com.brirotix.player.domain.KidsPlan
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.Programme
import com.brirotix.player.domain.Sport
import com.brirotix.player.domain.SportEvent
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.UsageBook
import com.brirotix.player.domain.WatchPhase
import com.brirotix.player.domain.WatchStatus
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Works against the view model's state and runs all background work in the given scope, which must
 * outlive the coroutines launched here.
 */
class AppFeatures(
    val vm: DemoViewModel,
    private val scope: CoroutineScope
) {
    /**
     * Every persisted read and write in this class goes through this runtime store.
     */
    val store = vm.runtime.features
    /**
     * Shares the same view model, scope and store; usageSample feeds it each wall and elapsed
     * time, flush checkpoints it and onStop invalidates it.
     */
    val parental = ParentalControls(vm, scope, store)
    /**
     * Reading this counter inside a composable subscribes it, so bump() after a store write makes
     * collection and reminder lists re-read the store.
     */
    var revision by mutableIntStateOf(0)
    /**
     * Raised at most once per second by tick() and after a statistics reset, for displays that
     * depend on elapsed time.
     */
    var clockRevision by mutableIntStateOf(0)
    /**
     * Set by tick() for a remaining-minutes milestone and cleared again once quotaWarningUntil has
     * passed.
     */
    var quotaWarning by mutableStateOf<String?>(null)

    var sport by mutableStateOf(Sport.FOOTBALL)
    var events by mutableStateOf<List<SportEvent>>(emptyList())
    var sportsLoading by mutableStateOf(false)
    var sportsChannels by mutableStateOf<Map<Sport?, List<Entry>>>(emptyMap())
    var selectedEvent by mutableStateOf<String?>(null)
    var actionTitle by mutableStateOf<Entry?>(null)
    var collectionTarget by mutableStateOf<Entry?>(null)
    var selectedCollection by mutableStateOf<String?>(null)
    var reminderDraft by mutableStateOf<SportEvent?>(null)
    var reminderChannel by mutableStateOf<Entry?>(null)
    var updateReport by mutableStateOf<List<String>?>(null)
    /**
     * Recomputed on every authenticated tick; until then it allows viewing.
     */
    var kidsAccess by mutableStateOf(KidsAccess(allowed = true))
    /**
     * Day numbers 1..7 that plan time and limit edits apply to; the first one supplies the value
     * shown when editing, and day 1 is used when the set is empty.
     */
    var planDays by mutableStateOf(setOf(1, 2, 3, 4))
    /**
     * Reminder id that is waiting to be matched to its event once sports data is available; it is
     * a plain field, so changing it triggers no recomposition.
     */
    var pendingNotification: String? = null
    /**
     * In-memory usage books keyed by profile id, loaded lazily and written back and pruned on each
     * flush.
     */
    private val books = HashMap<String, UsageBook>()
    /**
     * Monotonic time of the last sample, used to measure intervals without wall-clock jumps.
     */
    private var previousAt = SystemClock.elapsedRealtime()
    /**
     * Wall time of the last sample, used as the start of the interval recorded in the book.
     */
    private var previousWall = Instant.now()
    private var lastFlush = 0L
    /**
     * Raised by onStop; markSeen compares it so work started before a stop does nothing
     * afterwards.
     */
    private var operationGeneration = 0
    private var visible = true
    /**
     * Profile and kind to charge for the interval that ends at the next sample; each sample sets
     * them for the following interval, so a state change takes effect one interval late.
     */
    private var countingProfile: String? = null
    private var countingKind: MediaKind? = null
    private var lastClock = 0L
    /**
     * Elapsed-realtime deadline after which the quota banner is hidden.
     */
    private var quotaWarningUntil = 0L
    /**
     * Key of the last quota milestone shown, so the same milestone is not announced twice.
     */
    private var warning = ""
    /**
     * Id of the last delivered reminder turned into a prompt, so each delivery prompts once.
     */
    private var noticed: String? = null
    private var sportsJob: Job? = null
    /**
     * Generation of the sports load; each new load, stop or release raises it, and a job applies
     * results only while its captured value still equals it.
     */
    private var serial = 0
    private var cachedSportsSource: String? = null
    private var cachedSportsOwner: String? = null
    /**
     * Library and guide lists are held weakly so the cache does not keep them alive; once
     * collected, get() returns null, which never matches, and a reload follows.
     */
    private var sportsSnapshot = WeakReference<UnifiedLibrary>(null)
    private var sportsGuideRefs: List<WeakReference<List<Programme>>> = emptyList()
    private var cachedEvents: List<SportEvent> = emptyList()
    private var cachedSportsChannels: Map<Sport?, List<Entry>> = emptyMap()
    private var sportsComplete = false
    /**
     * Created on first use from the application context, the remote vault and the remote cache.
     */
    internal val savedSports: SavedSportsAgenda by lazy {
        SavedSportsAgenda(vm.getApplication<Application>(), vm.repo.remote.vault, vm.repo.remote.cache)
    }

    /**
     * Reads a profile's book from the store only once; after that the cached book is authoritative
     * until flush writes it back.
     */
    fun book(owner: String = vm.profile.id): UsageBook = books.getOrPut(owner) { store.usage(owner) }
    fun ref(entry: Entry): TitleRef? = vm.featureRef(entry)
    fun resolve(ref: TitleRef): Entry? = vm.featureEntry(ref)
    /**
     * Raises both this class's revision and the view model's, for any screen watching either.
     */
    fun bump() {
        revision++
        vm.stateRevision++
    }

    fun collections(): List<CustomCollection> {
        // Read only to register the revision dependency before the store is queried.
        revision
        return store.collections(vm.profile.id)
    }

    fun collectionRows(collection: CustomCollection): List<Entry> {
        // Titles that no longer resolve are dropped, and two references to the same item keep only
        // the first row.
        return collection.titles.mapNotNull(::resolve).distinctBy { it.item.id }
    }

    /**
     * Names are trimmed and limited to 40 characters, and uniqueness ignores case, so "Kids"
     * blocks "kids"; the new folder becomes the selected one.
     */
    fun createCollection() = vm.editText(vm.tr("Nombre de la carpeta", "Folder name"), limit = 40) { name ->
        val clean = name.trim()
        if (clean.isBlank()) return@editText
        val current = collections()
        if (current.any { it.name.equals(clean, true) }) {
            vm.status = vm.tr("Ya existe una carpeta con ese nombre.", "A folder with that name already exists.")
            return@editText
        }
        val collection = CustomCollection(UUID.randomUUID().toString(), clean, emptyList())
        store.collections(vm.profile.id, current + collection)
        selectedCollection = collection.id
        bump()
    }

    /**
     * Blank input is ignored and the stored name is trimmed; only the folder with the matching id
     * changes.
     */
    fun renameCollection(collection: CustomCollection) = vm.editText(vm.tr("Nuevo nombre", "New name"), collection.name, limit = 40) { name ->
        if (name.isBlank()) return@editText
        store.collections(vm.profile.id, collections().map { if (it.id == collection.id) it.copy(name = name.trim()) else it })
        bump()
    }

    /**
     * After confirmation only the folder list is rewritten, so the titles it pointed to are
     * untouched.
     */
    fun deleteCollection(collection: CustomCollection) {
        vm.confirmation = Confirmation(
            vm.tr("Eliminar carpeta", "Delete folder"),
            vm.tr(
                "¿Eliminar ${collection.name}? Se conservan las fuentes, favoritos y el progreso.",
                "Delete ${collection.name}? Sources, favorites and progress will be kept."
            )
        ) {
            store.collections(vm.profile.id, collections().filterNot { it.id == collection.id })
            bump()
        }
    }

    /**
     * Entries without a reference or that the profile may not play are ignored. If any stored
     * title matches, every matching reference is removed; otherwise the reference is appended.
     */
    fun toggleCollection(collection: CustomCollection, entry: Entry) {
        val reference = ref(entry) ?: return
        if (!vm.canPlay(entry)) return
        val current = collections()
        // Membership is judged on the passed collection's titles, while the edit is applied to the
        // copy just read from the store.
        val selected = collection.titles.any(reference::matches)
        store.collections(vm.profile.id, current.map { item ->
            if (item.id != collection.id) item
            else item.copy(titles = if (selected) item.titles.filterNot(reference::matches) else item.titles + reference)
        })
        bump()
    }

    /**
     * Raising focusNonce moves focus to the newly opened action menu.
     */
    fun showActions(entry: Entry) {
        if (!vm.canPlay(entry)) return
        actionTitle = entry
        vm.focusNonce++
    }

    fun showCollections(entry: Entry) {
        // Closes the action menu so only the folder picker is shown.
        actionTitle = null
        collectionTarget = entry
        vm.focusNonce++
    }

    /**
     * Joins season, number and the normalized title with "|", so titles differing only in what
     * normalize removes share one key.
     */
    fun episodeKey(episode: Episode): String = listOf(
        episode.season, episode.number, CatalogSearch.normalize(episode.title)
    ).joinToString("|")

    fun manual(entry: Entry): JSONObject? = ref(entry)?.let { store.manual(vm.profile.id, it) }
    /**
     * Any manual record counts a movie as watched; for other kinds only an episode whose key is in
     * the record's "episodes" array counts, and a null episode never does.
     */
    fun isManual(entry: Entry, episode: Episode? = null): Boolean {
        val complete = manual(entry) ?: return false
        return entry.item.kind == MediaKind.MOVIE ||
            episode?.let { complete.optJSONArray("episodes").strings().contains(episodeKey(it)) } == true
    }

    /**
     * Removes the manual watched mark for the title being played and returns true only when one
     * existed.
     */
    fun clearForPlayback(entry: Entry, episode: Episode?): Boolean {
        if (!isManual(entry, episode)) return false
        val title = ref(entry) ?: return false
        val complete = manual(entry) ?: return false
        if (entry.item.kind == MediaKind.MOVIE) store.manual(vm.profile.id, title, null)
        else {
            // The !! holds because isManual returns true for a non-movie only when an episode was
            // given; only that episode's key is removed from the set.
            val next = complete.optJSONArray("episodes").strings().toSet() - episodeKey(episode!!)
            store.manual(vm.profile.id, title, next)
        }
        bump()
        return true
    }

    /**
     * Acts as a toggle: an existing manual record is removed at once; otherwise, after
     * confirmation, the movie or every known episode is marked. Owner and generation are captured
     * first, so later checks can tell whether the profile changed or the app stopped meanwhile.
     */
    fun markSeen(entry: Entry) {
        val owner = vm.profile.id
        val generation = operationGeneration
        actionTitle = null
        val title = ref(entry) ?: return
        if (manual(entry) != null) {
            store.manual(vm.profile.id, title, null)
            bump()
            vm.status = vm.tr("Marca de vista eliminada.", "Watched mark removed.")
            return
        }
        scope.launch {
            try {
                var resolved = vm.resolved(entry)
                // Series without loaded details are fetched first, so the episode list is complete
                // enough to mark.
                if (resolved.item.kind == MediaKind.SERIES && !resolved.detailsLoaded) {
                    resolved = vm.repo.remote.details(resolved)
                    vm.acceptDetails(resolved)
                }
                // Drops the result if the profile switched, the app stopped or the title became
                // unplayable while details loaded.
                if (owner != vm.profile.id || generation != operationGeneration || !vm.canPlay(resolved)) return@launch
                val episodes = if (resolved.item.kind == MediaKind.SERIES) {
                    resolved.episodes.map(::episodeKey).toSet()
                } else emptySet()
                // Shows a message and asks nothing when a series has no known episodes.
                if (resolved.item.kind == MediaKind.SERIES && episodes.isEmpty()) {
                    vm.status = vm.tr("No hay episodios conocidos para marcar.", "No known episodes to mark.")
                    return@launch
                }
                val confirmation = if (resolved.item.kind == MediaKind.SERIES) {
                    Confirmation(
                        vm.tr("Marcar como vista", "Mark as watched"),
                        vm.tr(
                            "¿Marcar los ${episodes.size} episodios conocidos como vistos? No incluye episodios futuros.",
                            "Mark the ${episodes.size} known episodes as watched? Future episodes are not included."
                        )
                    ) {
                        // Checked again at accept time because the dialog can be answered after a
                        // logout, profile switch or stop.
                        if (
                            vm.authenticated &&
                            owner == vm.profile.id &&
                            generation == operationGeneration &&
                            vm.canPlay(resolved)
                        ) {
                            store.manual(owner, title, episodes)
                            bump()
                        }
                    }
                } else {
                    Confirmation(
                        vm.tr("Marcar como vista", "Mark as watched"),
                        vm.tr(
                            "¿Marcar ${entry.item.title} como finalizada? No se agregarán horas a las estadísticas.",
                            "Mark ${entry.item.title} as completed? Viewing hours will not be added."
                        )
                    ) {
                        if (
                            vm.authenticated &&
                            owner == vm.profile.id &&
                            generation == operationGeneration &&
                            vm.canPlay(resolved)
                        ) {
                            // For movies the set is empty, but the presence of the record alone
                            // makes isManual and movieStatus treat the movie as finished.
                            store.manual(owner, title, episodes)
                            bump()
                        }
                    }
                }
                vm.confirmation = confirmation
            } catch (error: Exception) {
                // Cancellation stays silent, and errors are shown only to the same profile within
                // the same generation.
                if (error !is CancellationException && owner == vm.profile.id && generation == operationGeneration) vm.status =
                    vm.message(error)
            }
        }
    }

    /**
     * A manually marked movie reports COMPLETE at 100; every other case passes the given status
     * through.
     */
    fun movieStatus(entry: Entry, status: WatchStatus): WatchStatus =
        if (entry.item.kind == MediaKind.MOVIE && manual(entry) != null) WatchStatus(WatchPhase.COMPLETE, 100) else status

    /**
     * Learns genres from the category and query text of a confirmed search; channels, an unknown
     * kind and blank queries are skipped, and a null category is dropped.
     */
    fun searchConfirmed(kind: MediaKind?, category: String?, query: String) {
        if (kind == null || kind == MediaKind.CHANNEL || query.isBlank()) return
        store.addGenres(vm.profile.id, kind, ContentGenres.identify(listOfNotNull(category, query)))
        revision++
    }

    /**
     * Counts only titles opened from the search page, using resolved genres and falling back to
     * the item's categories when none are known.
     */
    fun searchOpened(entry: Entry) {
        if (vm.page != Page.SEARCH || entry.item.kind == MediaKind.CHANNEL) return
        val resolved = vm.resolved(entry)
        store.addGenres(
            vm.profile.id,
            entry.item.kind,
            ContentGenres.identify(resolved.genres.ifEmpty { resolved.item.categories })
        )
        revision++
    }

    /**
     * Charges the elapsed interval to whatever was counted at the previous sample. For example,
     * samples at 10_000 and 12_500 ms of elapsed time record 2_500 ms for that profile and kind,
     * starting at the previous wall time.
     */
    fun usageSample() {
        val time = SystemClock.elapsedRealtime()
        val currentWall = Instant.now()
        // Clamped so a backwards reading never records negative time.
        val delta = (time - previousAt).coerceAtLeast(0L)
        // Parental controls see every sample, whether or not time is being counted.
        parental.observe(currentWall, time)
        val profile = countingProfile
        val kind = countingKind
        if (profile != null && kind != null && delta > 0L) {
            book(profile).record(kind, previousWall, delta, ZoneId.systemDefault())
        }
        previousAt = time
        previousWall = currentWall
        val session = vm.session
        // Time counts only while visible, signed in, with a session outside the intro page,
        // playing and with vm.pictures inactive.
        val counts = visible && vm.authenticated && session != null && vm.page != Page.INTRO &&
            vm.isPlaying && !vm.pictures.active
        countingProfile = vm.profile.id.takeIf { counts }
        countingKind = session?.entry?.item?.kind.takeIf { counts }
    }

    /**
     * Samples first so the running interval is included, then persists every book and checkpoints
     * parental controls.
     */
    fun flush() {
        usageSample()
        // Books of profiles removed from the family are dropped before writing.
        books.keys.retainAll(vm.repo.family.profiles.map(FamilyProfile::id).toSet())
        books.forEach { (profile, book) ->
            store.usage(profile, book, reserve = profile == countingProfile && vm.profile.child)
        }
        parental.checkpoint()
        lastFlush = SystemClock.elapsedRealtime()
    }

    /**
     * Resets the baselines, so the first sample after a restart measures from now and not across
     * the stopped period.
     */
    fun onStart() {
        visible = true
        previousAt = SystemClock.elapsedRealtime()
        previousWall = Instant.now()
    }

    /**
     * Samples once while counting is still set to charge the final interval, then clears counting
     * so flush's own sample adds nothing and no book is written with the reserve flag. It then
     * cancels the sports load and closes transient overlays.
     */
    fun onStop() {
        parental.invalidate(); operationGeneration++
        usageSample()
        visible = false
        countingProfile = null
        countingKind = null
        flush()
        actionTitle = null
        collectionTarget = null
        reminderDraft = null
        updateReport = null
        sportsJob?.cancel()
        serial++
        events = emptyList()
        sportsChannels = emptyMap()
        selectedEvent = null
        sport = Sport.FOOTBALL
        quotaWarning = null
    }

    fun access(profile: FamilyProfile = vm.profile): KidsAccess = parental.access(profile)

    /**
     * Flushes first so pending time is saved, then restarts statistics at the current wall time
     * and saves the book at once.
     */
    fun resetUsage() {
        vm.confirmation = Confirmation(
            vm.tr("Reiniciar tiempo", "Reset viewing time"),
            vm.tr(
                "El contador comenzará desde ahora. No cambia la cuota diaria KIDS, progreso ni favoritos.",
                "The counter will restart now. Daily kids consumption, progress and favorites will be kept."
            )
        ) {
            flush()
            book().resetStatistics(System.currentTimeMillis())
            store.usage(vm.profile.id, book())
            clockRevision++
        }
    }

    fun plan(profile: String): KidsPlan = store.plan(profile)

    /**
     * Ignored unless the user is an admin and the managed profile exists and is a child.
     */
    fun changePlan(transform: (KidsPlan) -> KidsPlan) {
        if (!vm.isAdmin) return
        val profile = vm.repo.family.get(vm.managedProfile)?.takeIf(FamilyProfile::child) ?: return
        store.plan(profile.id, transform(plan(profile.id)))
        bump()
    }

    /**
     * Fills all days 1..7, using a default rule where a day is missing. HOURS turns the window on;
     * a fresh plan (disabled, all rules default) gets 15:00 to 19:00, that is minutes 900 to 1140,
     * and existing times are kept otherwise. Other modes turn the window off and default a missing
     * limit to 240 minutes.
     */
    private fun planDefaults(current: KidsPlan, mode: KidsLimitMode): KidsPlan {
        val fresh = !current.enabled && current.days.values.all { it == DayRule() }
        return current.copy(
            mode = mode,
            days = (1..7).associateWith { day ->
                val rule = current.days[day] ?: DayRule()
                if (mode == KidsLimitMode.HOURS) rule.copy(
                    window = true,
                    from = if (fresh) 15 * 60 else rule.from,
                    until = if (fresh) 19 * 60 else rule.until
                )
                else rule.copy(window = false, limitMinutes = rule.limitMinutes ?: 240)
            }
        )
    }

    fun setPlanMode(mode: KidsLimitMode) = changePlan { planDefaults(it, mode) }

    /**
     * Applies the current mode's defaults before flipping enabled, so a first enable starts from
     * the preset window.
     */
    fun togglePlan() = changePlan {
        planDefaults(it, it.mode).copy(enabled = !it.enabled)
    }

    /**
     * The prompt starts from the first selected day, for example 930 minutes shows "15:30".
     */
    fun editPlanTime(start: Boolean) {
        val current = plan(vm.managedProfile)
        val sample = current.days[planDays.firstOrNull() ?: 1] ?: DayRule()
        val minute = if (start) sample.from else sample.until
        val initial = "%02d:%02d".format(minute / 60, minute % 60)
        vm.editText(
            vm.tr("Hora HH:MM", "Time HH:MM"),
            initial,
            limit = 5
        ) { value ->
            val parts = value.split(':')
            // Accepts hours 0..24 and minutes 0..59, with 24 only as 24:00, so "24:00" gives 1440
            // and "7:5" gives 425; anything else becomes -1.
            val hours = parts.getOrNull(0)?.toIntOrNull()
            val minutes = parts.getOrNull(1)?.toIntOrNull()
            val parsed = if (
                hours == null || minutes == null || hours !in 0..24 ||
                minutes !in 0..59 || (hours == 24 && minutes != 0)
            ) {
                -1
            } else hours * 60 + minutes
            if (parsed < 0) {
                vm.status =
                    vm.tr(
                        "Escribe una hora válida, por ejemplo 15:00.",
                        "Enter a valid time, for example 15:00."
                    )
                return@editText
            }
            try {
                // The parsed minute is written to every selected day; an IllegalArgumentException
                // raised while building the plan is reported as a start-after-end error.
                changePlan { profile ->
                    profile.copy(
                        days = profile.days +
                            planDays.associateWith { day ->
                                val rule = profile.days[day] ?: DayRule()
                                if (start) rule.copy(from = parsed) else rule.copy(until = parsed)
                            }
                    )
                }
            } catch (error: IllegalArgumentException) {
                vm.status =
                    vm.tr(
                        "El inicio debe ser anterior al final dentro del mismo día.",
                        "Start must be before end within the same day."
                    )
            }
        }
    }

    fun editPlanLimit() {
        // Starts from the first selected day's limit, or 240 when none is set.
        val current = plan(vm.managedProfile).days[planDays.firstOrNull() ?: 1]?.limitMinutes ?: 240
        vm.editText(
            vm.tr(
                "Máximo diario en minutos (0 bloquea el día)",
                "Daily maximum in minutes (0 blocks the day)"
            ),
            current.toString(),
            numeric = true,
            limit = 4
        ) { value ->
            val minutes = value.toIntOrNull()?.takeIf { it in 0..1_440 }
            if (minutes == null) {
                vm.status =
                    vm.tr(
                        "Usa entre 0 y 1440 minutos.",
                        "Use 0 to 1440 minutes."
                    )
                return@editText
            }
            changePlan { profile ->
                profile.copy(days = profile.days + planDays.associateWith { day ->
                    (profile.days[day] ?: DayRule()).copy(limitMinutes = minutes)
                })
            }
        }
    }

    /**
     * Flushes every 2 s while a child profile is playing and every 15 s otherwise, so a child's
     * consumption is saved sooner.
     */
    fun tick() {
        usageSample()
        val now = SystemClock.elapsedRealtime()
        if (now - lastFlush > if (vm.profile.child && vm.isPlaying) 2_000L else 15_000L) flush()
        if (now - lastClock > 1_000L) {
            lastClock = now
            clockRevision++
        }
        // The quota banner expires even when the user is signed out.
        if (now >= quotaWarningUntil) quotaWarning = null
        if (!vm.authenticated) return
        kidsAccess = access()
        // When access is denied outside the lock page, playback and every dialog or picker are
        // closed before switching to the lock page with fresh focus.
        if (!kidsAccess.allowed && vm.page != Page.KIDS_LOCK) {
            vm.stopSession()
            vm.closeMobileControl()
            vm.settingsWindow = null
            vm.settingsOpening = null
            vm.settingsResume = false
            vm.choicePicker = null
            vm.edit = null
            vm.confirmation = null
            actionTitle = null
            collectionTarget = null
            reminderDraft = null
            vm.page = Page.KIDS_LOCK
            vm.lastFocus.remove(Page.KIDS_LOCK)
            vm.focusNonce++
        }
        if (vm.profile.child && kidsAccess.allowed && vm.session != null &&
            kidsAccess.remainingMs != Long.MAX_VALUE
        ) {
            // Rounds up to whole minutes: 61_000 ms gives 2 and exactly 60_000 ms gives 1.
            val minutes = (kidsAccess.remainingMs + 59_999L) / 60_000L
            // The key combines profile, date, access end and minute count, so each milestone is
            // shown once per day and window.
            val key = "${vm.profile.id}|${LocalDate.now()}|${kidsAccess.until}|$minutes"
            val milestones = store.week(vm.profile.id).warnings.map { it.toLong() }
            // Milestones come from the profile's weekly settings; the banner stays for 10 s.
            if (minutes in milestones && warning != key) {
                warning = key
                quotaWarningUntil = now + 10_000L
                quotaWarning = vm.tr(
                    "Quedan $minutes minutos de visualización.",
                    "$minutes minutes of viewing remain."
                )
            }
        }
        val received = vm.runtime.reminders.delivered.value
        // A delivered reminder prompts once per id, only for its own profile, and only while no
        // catalog update, edit, confirmation or lock page is active.
        if (
            !vm.updatingCatalogs &&
            received != null &&
            received.id != noticed &&
            received.profile == vm.profile.id &&
            vm.edit == null &&
            vm.confirmation == null &&
            vm.page != Page.KIDS_LOCK
        ) {
            noticed = received.id
            vm.confirmation = Confirmation(
                vm.tr("Avísame", "Reminder"),
                received.title + " · " + localTime(received.start) + " · " +
                    received.channel.item.title
            ) {
                openReminder(received)
            }
        }
    }

    /**
     * Besides cancelling, it clears the cache identity, so the next refresh recomputes. Loading is
     * reset here because the raised serial stops the old job's finally block from doing so.
     */
    fun releaseForUpdate() {
        sportsJob?.cancel()
        serial++
        events = emptyList()
        sportsChannels = emptyMap()
        cachedEvents = emptyList()
        cachedSportsChannels = emptyMap()
        sportsSnapshot = WeakReference(null)
        sportsGuideRefs = emptyList()
        sportsComplete = false
        actionTitle = null
        collectionTarget = null
        reminderDraft = null
        reminderChannel = null
        selectedEvent = null
        sportsLoading = false
    }

    /**
     * Runs only on the sports page. With unchanged inputs, a running job is left alone and a
     * finished result is republished. Otherwise a new generation first tries saved results, then
     * computes channels per sport and the event agenda off the main thread, and saves them.
     */
    fun refreshSports() {
        if (vm.page != Page.SPORTS) return
        val sourceId = vm.sectionSource(Page.SPORTS)
        val snapshot = vm.library
        val rawGuides = vm.repo.remote.cache.guides[sourceId].orEmpty()
        // A one-element list, so the guide list is compared by identity.
        val guideRefs = listOf(rawGuides)
        // Cached results are reused only while owner, source, library and guide lists are the same objects.
        val snapshotChanged = cachedSportsOwner != vm.profile.id ||
            cachedSportsSource != sourceId ||
            sportsSnapshot.get() !== snapshot ||
            sportsGuideRefs.size != guideRefs.size ||
            sportsGuideRefs.indices.any { sportsGuideRefs[it].get() !== guideRefs[it] }
        if (!snapshotChanged && sportsJob?.isActive == true) return
        if (!snapshotChanged && sportsComplete) {
            events = cachedEvents
            sportsChannels = cachedSportsChannels
            sportsLoading = false
            val profile = vm.profile.id
            // Marks the saved agenda as used on the IO dispatcher; nothing is touched without a
            // source.
            sourceId?.let { id -> scope.launch(Dispatchers.IO) { savedSports.touch(profile, id) } }
            restoreSportsNotification(vm.profile.id)
            return
        }
        sportsJob?.cancel()
        serial++
        val generation = serial
        val owner = vm.profile.id
        // getValue requires a CHANNEL key in the index; a missing key throws here, before loading
        // state changes.
        val channels = snapshot.index.kinds.getValue(MediaKind.CHANNEL)
        sportsLoading = true
        cachedSportsSource = sourceId
        cachedSportsOwner = owner
        sportsSnapshot = WeakReference(snapshot)
        sportsGuideRefs = guideRefs.map(::WeakReference)
        sportsComplete = false
        sportsJob = scope.launch {
            try {
                // Profile-dependent inputs are read before switching threads, so key computation
                // sees one consistent state.
                val visibleSourceIds = vm.visibleSources.map { it.id }
                val profile = vm.profile
                val adultVisible = vm.adultVisible
                val cacheKey = sourceId?.let {
                    withContext(Dispatchers.IO) {
                        RefreshSportsKey(this@AppFeatures, profile, adultVisible, visibleSourceIds)()
                    }
                }
                val restored = sourceId?.let { id ->
                    cacheKey?.let { key ->
                        withContext(Dispatchers.IO) {
                            RefreshSportsRestored(this@AppFeatures, owner, id, key, snapshot)()
                        }
                    }
                }
                // Checked after every suspension, so a profile switch or newer load discards this
                // result.
                if (owner != vm.profile.id || generation != serial) return@launch
                if (restored != null) {
                    events = restored.events
                    cachedEvents = restored.events
                    sportsChannels = restored.channels
                    cachedSportsChannels = restored.channels
                    sportsComplete = true
                    revision++
                    restoreSportsNotification(owner)
                    return@launch
                }
                val nextChannels = withContext(Dispatchers.Default) {
                    RefreshSportsBySport(channels, snapshot, sourceId.orEmpty())()
                }
                if (owner != vm.profile.id || generation != serial) return@launch
                // Channels are published before the agenda, so they can show while events are
                // still being computed.
                sportsChannels = nextChannels
                cachedSportsChannels = nextChannels
                revision++
                val next = withContext(Dispatchers.Default) {
                    RefreshSportsAgenda(channels, snapshot, sourceId.orEmpty(), this@AppFeatures)()
                }
                if (owner != vm.profile.id || generation != serial) return@launch
                events = next
                cachedEvents = next
                sportsComplete = true
                revision++
                restoreSportsNotification(owner)
                if (sourceId != null && cacheKey != null && owner == vm.profile.id && generation == serial) {
                    // Active profile ids go to the writer together with this profile's results.
                    val activeProfiles = vm.repo.family.profiles.map(FamilyProfile::id).toSet()
                    withContext(Dispatchers.IO) {
                        RefreshSportsWrite(this@AppFeatures, owner, sourceId, cacheKey, nextChannels, next, activeProfiles)()
                    }
                }
            } catch (error: Exception) {
                if (error !is CancellationException && owner == vm.profile.id && generation == serial) {
                    vm.status = vm.message(error)
                }
            } finally {
                // Only the newest generation clears loading, so a cancelled older job cannot hide
                // a newer load's indicator.
                if (generation == serial) sportsLoading = false
            }
        }
    }

    private fun restoreSportsNotification(owner: String) {
        // Pending is cleared only when the reminder is found, so a later load can match it.
        val identity = pendingNotification ?: return
        store.reminders(owner).firstOrNull { it.id == identity }?.let {
            selectedEvent = it.event
            pendingNotification = null
        }
    }

    fun askReminder(event: SportEvent, channel: Entry? = null) {
        // Only signed-in users can set reminders, and only for events that have not started.
        if (!vm.authenticated || event.start <= Instant.now()) return
        reminderDraft = event
        reminderChannel = channel ?: event.channels.firstOrNull()
        // Points focus on the page at the "reminder-15" choice.
        vm.lastFocus[vm.page] = "reminder-15"
        vm.focusNonce++
    }

    fun saveReminder(advance: Int) {
        val event = reminderDraft ?: return
        val channel = reminderChannel ?: return
        // Leads must be 1, 5, 10, 15 or 30 minutes, and the channel must be playable.
        if (!vm.canPlay(channel) || advance !in listOf(1, 5, 10, 15, 30)) return
        // Replaces reminders for the same event, or for the same start on a channel with the same
        // item key, so one slot keeps a single reminder.
        val duplicates = store.reminders(vm.profile.id).filter {
            it.event == event.id || (it.start == event.start && ProfileRules.itemKey(it.channel) == ProfileRules.itemKey(channel))
        }
        duplicates.forEach(vm.runtime.reminders::remove)
        val record = ReminderRecord(
            id = UUID.randomUUID().toString(),
            profile = vm.profile.id,
            event = event.id,
            title = event.title,
            start = event.start,
            stop = event.stop,
            advance = advance,
            channel = channel,
            sourceName = vm.sourceName(channel)
        )
        // The record is saved to the store and also scheduled with the runtime reminders.
        store.reminders(vm.profile.id, store.reminders(vm.profile.id) + record)
        vm.runtime.reminders.schedule(record)
        reminderDraft = null
        bump()
        vm.status = vm.tr("Aviso guardado: $advance min antes.", "Reminder saved: $advance min before.")
    }

    fun reminders(): List<ReminderRecord> {
        revision
        return store.reminders(vm.profile.id)
            .filter {
                (it.stop ?: it.start.plusSeconds(6L * 3_600L)) > Instant.now() &&
                    vm.visibleSources.any { source -> source.id == it.channel.item.sourceId } &&
                    ProfileRules.allowed(it.channel, vm.profile, vm.adultVisible)
            }
            .sortedBy { it.start }
    }

    fun removeReminder(reminder: ReminderRecord) {
        vm.confirmation = Confirmation(
            vm.tr("Quitar de Avísame", "Remove reminder"),
            vm.tr("¿Seguro que quieres quitar el aviso de ${reminder.title}?", "Remove the reminder for ${reminder.title}?")
        ) {
            vm.runtime.reminders.remove(reminder)
            bump()
        }
    }

    /**
     * Ignored for another profile's reminder or a disallowed channel. Sets the pending event
     * first, so the sports page can select it after loading.
     */
    fun openReminder(reminder: ReminderRecord) {
        if (reminder.profile != vm.profile.id || !ProfileRules.allowed(reminder.channel, vm.profile, vm.adultVisible)) return
        pendingNotification = reminder.id
        selectedEvent = reminder.event
        vm.ensureVisibleSource(reminder.channel.item.sourceId)
        // Stops if the source is still hidden after asking to show it; the pending id stays set.
        if (vm.visibleSources.none { it.id == reminder.channel.item.sourceId }) return
        // Ids starting with "guide-" open the guide at the channel group's entry and start time;
        // the others open sports and reload it.
        if (reminder.event.startsWith("guide-")) {
            vm.setSectionSource(Page.GUIDE, reminder.channel.item.sourceId)
            vm.guidePosition.channel = vm.library.group(reminder.channel)?.entry?.item?.id
            vm.guidePosition.time = reminder.start
            vm.navigate(Page.GUIDE)
        } else {
            vm.setSectionSource(Page.SPORTS, reminder.channel.item.sourceId)
            vm.navigate(Page.SPORTS)
            refreshSports()
        }
    }
}
