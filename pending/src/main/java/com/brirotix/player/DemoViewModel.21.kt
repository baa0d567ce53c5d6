package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.WatchStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DemoViewModel(context: Application) : AndroidViewModel(context) {
    private var previewJob: Job? = null
    private var playbackConfirmed = false
    private var skipPersistence = false

    lateinit var repo: DemoRepository
        private set
    private val backStack = mutableListOf<Page>()
    private val details: SnapshotStateMap<String, Entry> = mutableStateMapOf()
    private lateinit var library: UnifiedLibrary
    private val lastFocus = mutableMapOf<Page, String>()
    private lateinit var alternative: AlternativePlayback
    private lateinit var videoCompatibility: VideoCompatibility
    private lateinit var player: ExoPlayer
    private lateinit var pictures: PlaybackPictures
    private lateinit var features: AppFeatures

    private data class ProgressSummaryValue(
        val e: Entry,
        val revision: Int,
        val owner: String,
        val value: PlaybackProgress?,
    )

    private data class RecentAttempt(
        val profile: String,
        val source: String,
        val id: String,
        val ids: List<String>,
        val time: Long,
        var marked: Boolean = false
    )

    private var playbackCatalogReturn: Entry? = null
    private var playbackReturnFocus: String? = null

    private data class Watched(
        val entry: Entry,
        val revision: Int,
        val profile: String,
        val status: WatchStatus,
    )

    // Starts the most recent entry of the home kind as a preview after a short delay.
    fun schedulePreview() {
        if (updatingCatalogs) return
        val visible = session
        if (visible != null && visible.preview && visible.entry.item.kind == homeKind) {
            val first = recent(visible.entry.item.kind).firstOrNull()?.item?.id
            val current = library.group(visible.entry)?.entry?.item?.id
            // If the running preview already shows the most recent entry of this kind and it is
            // still playable, it is left running instead of restarted.
            if (first == current && canPlay(visible.entry)) return
        }
        /**
         * Only a preview session is stopped here; a full playback session survives rescheduling.
         */
        previewJob?.cancel(); if (session?.preview == true) stopSession()
        val kind = homeKind ?: return; if (page != Page.HOME || !authenticated) return
        /**
         * Previews default to on for channels and off for every other kind.
         */
        if (setting("preview-$kind", if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado") != "Activado") return
        val chosen = recent(kind).firstOrNull() ?: return
        previewJob =
            viewModelScope.launch {
                // Cancellation is rethrown silently; other failures are shown as status.
                try {
                    // The 700 ms wait can be cancelled by the next schedulePreview call. Page,
                    // home kind and playability are checked again afterwards because any of them
                    // may have changed during the wait.
                    delay(700); if (page != Page.HOME || homeKind != kind || !canPlay(chosen)) return@launch
                    var entry = resolved(chosen)
                    if (entry.item.kind != MediaKind.CHANNEL && !entry.detailsLoaded) entry = repo.remote.details(entry)
                    val episode = if (kind == MediaKind.SERIES) resumeEpisode(entry, true) else null
                    // A series with no episode to resume starts nothing.
                    if (kind != MediaKind.SERIES || episode != null) start(entry, episode, kind == MediaKind.CHANNEL, preview = true)
                } catch (e: Exception) { if (e !is CancellationException) setStatus(message(e)) }
            }
    }

    fun promotePreview() {
        val current = session ?: return; if (!current.preview || !canPlay(current.entry)) return
        val restart = features.clearForPlayback(current.entry, current.episode)
        if (restart)
            // Seeks to the start on whichever engine is active.
            if (alternative.active) alternative.seek(0) else player.seekTo(0)
        session = current.copy(preview = false)
        // A preview joins recents only once its playback was confirmed.
        if (playbackConfirmed) admitRecent()
        // Live sessions return to Home; others return to their kind page, focusing the entry's
        // group.
        if (!current.live) {
            playbackCatalogReturn = current.entry; restorePlaybackCatalog(current.entry)
            playbackReturnFocus = "entry-${library.group(current.entry)?.entry?.item?.id}"; backStack.add(kindPage(current.entry.item.kind))
        } else {
            playbackCatalogReturn = null; backStack.add(Page.HOME)
        }
        page = Page.PLAYER; lastFocus[Page.PLAYER] = "player-play"; stateRevision++
        interact(); focusNonce++
    }

    private fun rememberPlaybackEngine(engine: String) {
        val visible = session ?: return
        // The engine choice is stored only for full, playable sessions.
        if (!visible.preview && canPlay(visible.entry))
            repo.playbackEngine(visible.entry, engine)
    }

    fun confirmAlternativeVideo() {
        loadingPlayback = false
        rememberPlaybackEngine("Alternativo")
        admitRecent()
    }

    fun useAlternativePlayer() {
        val current = session ?: return; if (!canPlay(current.entry)) return
        val playable = current.episode?.locator ?: current.entry.locator ?: return
        // A locator that fails validation leaves the current playback untouched.
        try { ProviderUrls.validate(playable) } catch (e: Exception) { return }
        // This position is read before the player is stopped below. Live streams always restart at
        // 0, and a negative ExoPlayer position is clamped to 0.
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
     * ExoPlayer is released here, so nothing may use it afterwards.
     */
    override fun onCleared() { if (!skipPersistence) saveProgress(); alternative.stop(); player.release() }
}
