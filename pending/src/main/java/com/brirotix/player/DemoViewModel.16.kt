package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.IntroGate
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackRules
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    val repo = DemoRepository(application)
    private var library: UnifiedLibrary
    private val alternative: AlternativePlayback
    private val videoCompatibility: VideoCompatibility
    private var skipPersistence = false
    internal var foregroundActive = true
    private var lastSaved = 0L
    private var seekTarget: Long? = null
    private var seekSince = 0L
    private var seekRecoveries = 0
    internal var pendingRetry = 0
    internal var playbackStartedAt = 0L
    private var playbackConfirmed = false
    private var castJob: Job? = null
    private var panelReturn: String? = null
    private var lastInteraction = 0L
    private val lastFocus: MutableMap<Page, String?>
    private val player: ExoPlayer
    private val introGate: IntroGate
    private var introForeground = false
    private val pictures: PlaybackPictures
    private val features: AppFeatures

    fun tick() {
        if (skipPersistence || !foregroundActive) return
        if (page == Page.INTRO) {
            if (introGate.update(
                    nowMs = SystemClock.elapsedRealtime(),
                    introStarted = introForeground,
                    videoFirstFrame = pictures.surface.ready() && player.playbackState == Player.STATE_READY,
                )
            ) {
                // Once the gate opens, the intro restarts from 0 so it plays from its first frame.
                player.seekTo(0)
                setIntroStarted(true)
                player.play()
            }
            return
        }
        features.tick()
        if (session == null) return
        // Alternative playback keeps its own position, so the ExoPlayer checks below are skipped.
        if (alternative.active) {
            alternative.tick()
            val now = System.currentTimeMillis()
            // Guarda progreso cada 15s mientras se reproduce.
            if (now - lastSaved > 15_000 && isPlaying) {
                saveProgress()
                lastSaved = now
            }
            // Controls hide after 5 s without input while playing, unless options are open.
            if (!options && now - lastInteraction > 5_000 && isPlaying) controls = false
            return
        }
        // A retry number is shown only after 5 s of loading with a retry pending.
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
                player = player,
                showVideoControls = session?.let { !it.preview && !it.live } ?: false,
                videoFrameConfirmed = pictures.surface.ready(),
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
        // While pictures are active, the shown position stays at their origin and player state is
        // not read.
        if (pictures.active) {
            position = pictures.origin
            return
        }
        // A seek counts as done only once the player is ready and playing. After 12 s without
        // that, playback restarts at the target up to 3 times, then pauses with an error.
        seekTarget?.let { target ->
            if (player.playbackState == Player.STATE_READY && player.isPlaying) {
                seekTarget = null
            } else if (System.currentTimeMillis() - seekSince > 12_000) {
                val current = session!!
                if (seekRecoveries < 3) {
                    val attempt = seekRecoveries + 1
                    // The counters are written after start(), so they hold this attempt's values
                    // once it returns, and the 12 s window restarts from now.
                    start(current.entry, current.episode, current.live, seekTo = target)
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
        // Media3 reports an unknown duration as a non-positive value, so it falls back to the
        // episode, then the entry, then 0.
        duration = player.duration.takeIf { it > 0 }
            ?: session?.episode?.durationMs
            ?: session?.entry?.durationMs
            ?: 0L
        val now = System.currentTimeMillis()
        if (now - lastSaved > 15_000 && isPlaying) {
            saveProgress()
            lastSaved = now
        }
        if (!options && now - lastInteraction > 5_000 && isPlaying) controls = false
    }

    fun saveProgress(ended: Boolean = false) {
        val current = session ?: return
        if (alternative.active) {
            // In alternative playback, progress is stored only once video was seen and no error is
            // set.
            if (!current.live && alternative.videoSeen && playbackError == null) {
                pictures.captureRecent(force = true)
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
        // No progress is saved for live or preview sessions, before playback is confirmed, or
        // after an error.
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
        pictures.captureRecent(force = true)
        stateRevision++
    }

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

    fun closePanel() {
        playerPanel = null
        lastInteraction = System.currentTimeMillis()
        controls = true
        lastFocus[Page.PLAYER] = panelReturn
        focusNonce++
    }

    fun openPanel(value: String) {
        pictures.cancel()
        // The return focus is captured only when no panel is open, so switching panels still
        // returns to the original control.
        if (playerPanel == null) panelReturn = lastFocus[Page.PLAYER] ?: "player-play"
        playerPanel = value
        controls = true
        lastFocus[Page.PLAYER] = "panel-first"
        focusNonce++
        if (value == "cast") session?.entry?.let { loadCast(it) }
    }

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
                // A result is dropped if the profile changed, TMDB was turned off or the title can
                // no longer play while loading.
                if (owner == profile.id && tmdbConfigured && canPlay(known)) {
                    details[detailKey(known)] = cast
                    metadataRevision++
                }
            } catch (exception: Exception) {
                // Cancellation from a newer request is not shown as a status.
                if (exception is CancellationException || owner != profile.id) return@launch
                status = message(exception)
            } finally {
                // Loading is cleared only for the profile that started the request.
                if (owner == profile.id) castLoading = false
            }
        }
    }

    fun zap(delta: Int) {
        val live = index.kinds.getValue(MediaKind.CHANNEL)
        val current = session ?: return
        if (!current.live) return
        // The current entry is mapped to its group's entry before matching, so the lookup compares
        // against channel ids.
        val position = live.indexOfFirst { library.group(current.entry)?.entry?.item?.id == it.item.id }
        // floorMod wraps both ways. With 10 channels, index 9 plus 1 gives 0. An unmatched entry
        // (index -1) with delta -1 gives 8.
        if (live.isNotEmpty()) start(live[Math.floorMod(position + delta, live.size)], live = true)
    }

}
