package com.brirotix.player

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

@Suppress("DEPRECATION")
class AlternativePlayback(private val vm: DemoViewModel) {
    private var core: LibVLC? = null
    private var engine: MediaPlayer? = null
    private var layout: VLCVideoLayout? = null
    private var resume = 0L
    private var resumed = false
    private var generation = 0
    private var began = 0L
    var active by mutableStateOf(false)
        private set

    var videoSeen = false
        private set

    private var appliedAspect: String? = null

    fun open(url: String, at: Long) {
        // Tears down any previous player first and invalidates its pending events.
        stop()
        resume = at
        resumed = false
        videoSeen = false
        began = SystemClock.elapsedRealtime()
        try {
            val library = LibVLC(vm.getApplication<Application>(), arrayListOf(
                "--quiet", "--no-osd", "--no-video-title-show", "--no-stats", "--network-caching=1500"
            )).also { core = it }
            val player = MediaPlayer(library).also {
                engine = it
                active = true
                // Each open takes a new generation, and stop bumps it too, so events still queued
                // from an earlier player fail the owner check.
                val owner = ++generation
                val main = Handler(Looper.getMainLooper())
                it.setEventListener { event ->
                    val type = event.type
                    // Only the type and output count are captured here, so the main-thread block
                    // works from these copied values.
                    val outputs = if (type == MediaPlayer.Event.Vout) event.voutCount else 0
                    main.post {
                        // Ignore events from a player that has since been replaced or stopped
                        if (owner != generation || !active) return@post
                        when (type) {
                            MediaPlayer.Event.Playing -> {
                                vm.loadingPlayback = false; vm.isPlaying = true
                                // Seek to the resume point only on the first Playing event, so
                                // resuming after a pause does not jump back.
                                if (!resumed) { resumed = true; if (resume > 0L) it.time = resume }
                            }
                            MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> { vm.features.usageSample(); vm.isPlaying = false }
                            MediaPlayer.Event.EndReached -> { vm.saveProgress(true); vm.isPlaying = false; vm.controls = true; vm.episodeEnded() }
                            MediaPlayer.Event.EncounteredError -> fail()
                            MediaPlayer.Event.Vout -> if (outputs > 0) { videoSeen = true; vm.confirmAlternativeVideo() }
                        }
                    }
                }
            }
            val source = Media(library, Uri.parse(url)).apply {
                setHWDecoderEnabled(false, false)
                addOption(":http-user-agent=StartPointPlayer/20261206111")
                addOption(":no-sub-autodetect-file")
            }
            player.setMedia(source)
            source.release()
        } catch (_: Exception) {
            stop()
            vm.playbackError = vm.tr("No se pudo iniciar el motor alternativo.", "Unable to start the alternative engine.")
            vm.loadingPlayback = false
        } catch (_: LinkageError) {
            stop()
            vm.playbackError = vm.tr("El motor alternativo no está disponible en este dispositivo.", "The alternative engine is unavailable on this device.")
            vm.loadingPlayback = false
        }
    }

    fun aspect(value: String) {
        val target = engine ?: return
        // The same scale is not re-applied. attach and stop clear appliedAspect, so a new view or
        // player gets it again.
        if (appliedAspect == value) return
        val scale = when (value) {
            "16:9" -> MediaPlayer.ScaleType.SURFACE_16_9
            "4:3" -> MediaPlayer.ScaleType.SURFACE_4_3
            "Zoom", "Rellenar" -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
        target.setVideoScale(scale)
        appliedAspect = value
    }

    private fun videoSurface(view: VLCVideoLayout): SurfaceView =
        view.findViewById<SurfaceView>(org.videolan.R.id.surface_video)!!

    fun attach(view: VLCVideoLayout) {
        val target = engine ?: return
        // Re-attaching the same layout does nothing, which avoids another detach/attach cycle and
        // play call.
        if (layout === view) return
        target.detachViews(); layout = view; appliedAspect = null
        target.attachViews(view, null, false, false)
        vm.pictures.surface.attach(videoSurface(view))
        target.play()
    }

    fun detach(view: VLCVideoLayout) {
        if (layout === view) {
            // The capture runs while the surface is still attached.
            vm.pictures.captureRecent(true)
            vm.pictures.surface.detach(videoSurface(view))
            engine?.detachViews(); layout = null
        }
    }

    fun play() { engine?.play() }
    fun pause() { engine?.pause(); vm.isPlaying = false }
    fun toggle() = if (playing) pause() else play()
    fun seek(at: Long) { engine?.time = at.coerceAtLeast(0L) }
    val position: Long get() = engine?.time?.coerceAtLeast(0L) ?: 0L
    val duration: Long get() = engine?.length?.coerceAtLeast(0L) ?: 0L
    val playing: Boolean get() = engine?.isPlaying == true

    fun tracks(subtitles: Boolean): List<Pair<Int, String>> =
        (if (subtitles) engine?.spuTracks else engine?.audioTracks).orEmpty()
            .filter { it.id >= 0 }.map { it.id to (it.name ?: "").ifBlank { "${it.id + 1}" } }

    fun track(id: Int, subtitles: Boolean) {
        if (subtitles) engine?.setSpuTrack(id) else engine?.setAudioTrack(id)
    }

    fun tick() {
        vm.position = position
        // While the engine reports length 0, this falls back to the episode's duration, then the
        // entry's, then 0.
        vm.duration = duration.takeIf { it > 0L } ?: vm.session?.episode?.durationMs ?: vm.session?.entry?.durationMs ?: 0L
        vm.isPlaying = playing
        if (videoSeen) vm.pictures.tick()
        // Give up if playback runs for 20 s without any video output
        if (!videoSeen && playing && SystemClock.elapsedRealtime() - began > 20_000L) fail()
    }

    private fun fail() {
        pause(); vm.loadingPlayback = false
        vm.playbackError = vm.tr(
            "El motor alternativo tampoco pudo mostrar el vídeo. Puedes volver o abrir otro reproductor instalado.",
            "The alternative engine could not display this video either. Go back or open another installed player.")
        vm.controls = true
    }

    fun stop() {
        appliedAspect = null
        generation++
        active = false
        engine?.setEventListener(null)
        // Failures are swallowed here so the references are still cleared and the library is still
        // released.
        runCatching { engine?.stop(); engine?.detachViews(); engine?.release() }
        engine = null; layout = null
        runCatching { core?.release() }
        core = null
        vm.isPlaying = false
    }
}
