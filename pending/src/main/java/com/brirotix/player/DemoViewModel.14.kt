/*
 * Keeps a player screen's state for Compose: the page, session, error and flag properties are
 * observable state, while backStack, lastFocus and detailsJob are private bookkeeping.
 * ensureDetails loads a title's details from DemoRepository in viewModelScope and, if resume was
 * asked and the title is still the one on the detail page, passes the loaded entry to
 * playResolved. start builds a new Session, pushes the current page onto backStack and switches to
 * the player page. promotePreview later turns a preview session into a regular one and saves its
 * history. User-facing text goes through tr, which passes both a Spanish and an English string to
 * the repository.
 */
package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Application = application

    private val repo = DemoRepository(application)
    private var library: UnifiedLibrary = UnifiedLibrary.empty()

    var page by mutableStateOf(Page.HOME)

    var session by mutableStateOf<Session?>(null)

    var playbackError by mutableStateOf<String?>(null)

    var episodeChoice by mutableStateOf<String?>(null)

    private val backStack = mutableListOf<Page>()
    private val lastFocus = mutableMapOf<Page, String>()
    private var liveFull = false

    private var lastInteractionAt = SystemClock.elapsedRealtime()

    private var detailsJob: Job? = null

    internal var restoredPosition by mutableStateOf<Long?>(null)

    internal var showAddToList by mutableStateOf(false)

    // ---- Entry resolution --------------

    internal fun detailKey(entry: Entry): String = entry.item.id

    fun resolved(entry: Entry): Entry = repo.resolved(entry)

    fun ensureDetails(entry: Entry, resume: Boolean, restart: Boolean = false, resumeRecent: Boolean = false) {
        // Only the title of the current detail page is loaded, so no work starts for a title the
        // user has already left.
        if (!isActiveTitle(entry)) return
        if (!entry.detailsLoaded && entry.item.kind == MediaKind.SERIES) setStatus(tr("Cargando temporadas y episodios.", "Loading seasons and episodes."))
        // Cancelling the earlier job leaves at most one details load running, the one for the
        // latest title.
        detailsJob?.cancel()
        detailsJob = viewModelScope.launch {
            val updated = repo.loadDetails(library, entry)
            // Checked again after the suspending load, because the page may change while it runs.
            if (!isActiveTitle(entry)) return@launch
            if (resume && updated != null) {
                playResolved(updated, restart, resumeRecent)
            } else {
                page = page + 0
            }
        }
    }

    /**
     * This is false when page has no detail, since a key is never equal to null.
     */
    fun isActiveTitle(entry: Entry): Boolean = detailKey(entry) == page.detail?.let(::detailKey)

    // ---- Playback ---------------------------------------------------------

    fun start(
        entry: Entry,
        episode: Episode? = null,
        live: Boolean = false,
        restart: Boolean = false,
        force: Boolean = false,
        preview: Boolean = false,
        resumeAt: Long? = null,
        engine: String? = null,
    ) {
        // Channels play only live, so a non-live request for a channel is ignored.
        if (entry.item.kind == MediaKind.CHANNEL && !live) return
        // Unless force is set, nothing happens when the player already shows the same title,
        // episode, live flag and engine.
        if (!force && session?.entry?.let(::detailKey) == detailKey(entry) &&
            session?.episode?.id == episode?.id && session?.live == live &&
            session?.engine == engine && page == Page.PLAYER
        ) return
        detailsJob?.cancel()
        playbackError = null
        // An explicit resumeAt wins. Without it, previews start with no restored position and
        // other sessions use saved progress.
        restoredPosition = resumeAt ?: if (preview) null else repo.progressFor(entry, episode)?.positionMs
        session = Session(entry, episode, live = live, preview = preview, engine = engine)
        // The current page is stored so that back navigation can return to it.
        backStack.add(page)
        page = Page.PLAYER
        lastFocus[Page.PLAYER] = "player-play"
        repo.recordOpened(entry)
        if (!preview) {
            viewModelScope.launch { repo.saveHistory(entry, episode?.id) }
        }
        interact()
    }

    fun promotePreview() {
        val current = session ?: return
        // Only preview sessions are promoted; start skipped saving their history, so it is saved
        // here.
        if (!current.preview) return
        session = current.copy(preview = false)
        current.entry?.let {
            viewModelScope.launch { repo.saveHistory(it, current.episode?.id) }
        }
    }

    fun tr(es: String, en: String) = repo.tr(es, en)
}
