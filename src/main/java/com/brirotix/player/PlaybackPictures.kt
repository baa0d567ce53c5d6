package com.brirotix.player

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import com.brirotix.player.domain.FrameTitle
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SeekPreviewGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Pictures around playback: seek preview thumbnails, the frozen backdrop while
// seeking and the recent still of the current session. Each part fails by
// disabling only itself.
@OptIn(UnstableApi::class)
internal class PlaybackPictures(private val vm: DemoViewModel, private val scope: CoroutineScope) {
    val surface = VideoFrames()
    /**
     * -1 means no seek is in progress.
     */
    var target by mutableLongStateOf(-1L)
        private set
    var thumbnail by mutableStateOf<Bitmap?>(null)
        private set
    // Frame frozen as the backdrop while seeking.
    var background by mutableStateOf<Bitmap?>(null)
        private set
    var origin = 0L
        private set
    private val gate = SeekPreviewGate()
    private var wasPlaying = false
    private var movedPlayer = false
    private var job: Job? = null
    private var idleCommit: Job? = null
    private var rendered = 0L
    private var unavailable = false

    private data class Still(
        val token: Long,
        val profile: String,
        val title: FrameTitle,
        val source: String,
        val bitmap: Bitmap,
        val at: Long,
    )
    private var still: Still? = null
    private var token = 0L
    private var lastPersisted = 0L
    private var lastCapture = 0L

    val active get() = target >= 0L

    // True when any current track carries DRM init data.
    private fun protectedVideo() = vm.player.currentTracks.groups
        .any { group -> (0 until group.length).any { group.getTrackFormat(it).drmInitData != null } }

    private fun eligible(s: Session) = !s.live && !s.preview && vm.authenticated &&
        vm.canPlay(s.entry) && ProfileRules.recentAllowed(s.entry, vm.profile, vm.adultVisible)

    // Starts a new session token and clears all per-session state, including
    // the recent still.
    fun newSession() {
        reset()
        // A new token makes captures and preview jobs still in flight discard their results.
        token++
        rendered = 0L
        unavailable = false
        still = null
        lastPersisted = 0L
        lastCapture = 0L
    }

    fun rendered() { rendered++; if (!active) background = null }

    /** Saves the current session's still if it has not been saved yet. */
    fun keepRecent() {
        // The token check drops stills from earlier sessions, and the time check keeps one still
        // from being saved twice.
        val kept = still?.takeIf { it.token == token && it.at != lastPersisted } ?: return
        lastPersisted = kept.at
        vm.runtime.frames.save(kept.profile, kept.title, kept.source, kept.bitmap, kept.at)
    }

    /** Captures the current video frame as the recent still; with [persist]
     *  the pending still and the new capture are also saved. */
    fun captureRecent(persist: Boolean = false) {
        val s = vm.session ?: return
        // Protected video is skipped only when the alternative player is not active.
        if (!eligible(s) || !vm.alternative.active && protectedVideo()) return
        if (persist) keepRecent()
        // The render counter, not the playing state, is the evidence that video
        // is on screen.
        val rendered = if (vm.alternative.active) vm.alternative.videoSeen && surface.ready()
            else rendered > 0 && vm.player.playbackState == Player.STATE_READY
        if (active || !rendered) return
        val title = vm.frameTitle(s.entry) ?: return
        val profile = vm.profile.id; val token = token; val time = System.currentTimeMillis()
        lastCapture = time
        // The capture can finish after the profile or the video session has
        // changed, so the still is only kept if both are unchanged.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val bitmap = surface.capture() ?: return@launch
            if (persist) vm.runtime.frames.save(profile, title, s.entry.item.sourceId, bitmap, time)
            if (token == this@PlaybackPictures.token && !active && vm.profile.id == profile) {
                still = Still(token, profile, title, s.entry.item.sourceId, bitmap, time)
                if (persist) lastPersisted = time
            }
        }
    }

    /** Periodically refreshes the recent still; skipped while seeking. */
    fun tick() {
        // Captures at most once every 2.5 s.
        if (!active && System.currentTimeMillis() - lastCapture > 2500) captureRecent()
    }

    fun move(value: Long) {
        val s = vm.session ?: return
        if (s.live || s.entry.item.kind == MediaKind.CHANNEL || vm.duration <= 0L) return
        if (!active) {
            unavailable = false; origin = vm.player.currentPosition.coerceAtLeast(0L)
            wasPlaying = vm.player.isPlaying
            vm.saveProgress()
            vm.clearPendingSeek()
            // Playback stays paused while the timeline is being moved.
            vm.player.pause(); movedPlayer = false
        }
        // Clamps the target to at least one second before the end; with a 60000 ms duration the
        // largest target is 59000, and below 1000 ms it is always 0.
        target = value.coerceIn(0L, (vm.duration - 1000).coerceAtLeast(0L)); gate.request(target)
        thumbnail = null
        vm.interact()
        idleCommit?.cancel()
        idleCommit = scope.launch {
            // Commits the target once input goes idle, giving a pending
            // thumbnail a little more time to appear first.
            delay(1500)
            if (active) {
                if (job?.isActive == true && !unavailable && thumbnail == null) {
                    withTimeoutOrNull(1500) { while (active && thumbnail == null && !unavailable) delay(30) }
                }
                // A shown thumbnail is held 500 ms, so the commit comes at most about 3.5 s after
                // the last move.
                if (active && thumbnail != null) delay(500)
                if (active) commit()
            }
        }
        // One preview job serves the whole gesture.
        if (job?.isActive == true) return
        if (unavailable || !SeekPreviewGate.supported(
                s.entry.item.kind, true, vm.player.isCurrentMediaItemSeekable, protectedVideo(),
            )) return
        val token = token
        job = scope.launch {
            // The current surface frame is the backdrop; this session's still is
            // the fallback.
            background = surface.capture()
                ?: this@PlaybackPictures.still?.takeIf { it.token == token }?.bitmap
            if (background == null) {
                // Give the surface a brief moment to deliver a frame.
                delay(100)
                if (active && token == this@PlaybackPictures.token) {
                    background = surface.capture()
                }
            }
            // Without a backdrop the preview stays off until the next gesture or session.
            if (background == null) { unavailable = true; return@launch }
            while (isActive && active && token == this@PlaybackPictures.token && !unavailable) {
                delay(350); val request = gate.latest ?: return@launch
                // Newer requests reuse this job instead of restarting it; only the
                // latest request is served.
                if (thumbnail != null) continue
                // The counter is snapshotted before seeking so only a frame rendered after this
                // seek counts. movedPlayer is set first so cancel() returns to the origin.
                val rendered = rendered; movedPlayer = true
                vm.player.seekTo(request.position)
                // Needs both a newly rendered frame and the ready state within 1.8 s.
                val ready = withTimeoutOrNull(1800) {
                    while (!(this@PlaybackPictures.rendered > rendered &&
                            vm.player.playbackState == Player.STATE_READY)) delay(25)
                    true
                }
                if (!active || token != this@PlaybackPictures.token) return@launch
                // A timed-out or failed capture disables the preview for the rest of this gesture.
                if (ready != true) { unavailable = true; thumbnail = null; return@launch }
                val picture = surface.capture()
                if (picture == null) { unavailable = true; thumbnail = null; return@launch }
                // Only keep the frame if the player landed where the request wanted.
                if (gate.accepts(request, vm.player.currentPosition)) thumbnail = picture
            }
        }
    }

    /** Disables the thumbnail preview after a playback error while seeking. */
    fun previewError(): Boolean {
        if (!active) return false
        // True tells the caller the error came from seek previewing.
        unavailable = true; thumbnail = null; job?.cancel(); return true
    }

    fun cancel(resume: Boolean = true) {
        idleCommit?.cancel(); idleCommit = null
        if (!active) return
        // Copied before the fields below are cleared.
        val origin = origin; val restore = movedPlayer; val play = resume && wasPlaying
        job?.cancel(); job = null; gate.clear(); target = -1L; thumbnail = null; movedPlayer = false
        if (restore) {
            // A player in error is restarted at the origin instead of being sought.
            if (vm.player.playerError != null) {
                val s = vm.session
                reset()
                if (s != null) {
                    vm.start(s.entry, s.episode, resumeAt = origin)
                    if (!play) vm.player.pause()
                }
                return
            }
            vm.player.seekTo(origin)
            val token = token
            // The old backdrop stays for a second while the restored frame arrives; it is dropped
            // only if no new session or seek has begun since.
            scope.launch { delay(1000); if (this@PlaybackPictures.token == token && !active) background = null }
        } else background = null
        if (play) vm.player.play() else vm.player.pause()
        vm.interact()
    }

    fun commit() {
        val target = target; if (target < 0L) return
        val s = vm.session; val restart = vm.player.playerError != null
        // The target is read first because reset() sets it to -1, which also ends the seek before
        // playback resumes.
        reset()
        if (restart && s != null) vm.start(s.entry, s.episode, resumeAt = target)
        else { vm.seekTo(target); vm.player.play() }
    }

    fun reset() {
        idleCommit?.cancel(); idleCommit = null
        job?.cancel(); job = null; gate.clear(); target = -1L; thumbnail = null; background = null
        movedPlayer = false
    }
}
