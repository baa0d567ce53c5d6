/*
 * Runs a LibVLC media player as a second playback engine and feeds its state into the shared view
 * model. open builds the library and player, registers an event listener whose callbacks are
 * posted to the main thread, and sets the media. Playback only starts when attach gives the player
 * a video layout. The composable surface calls attach, aspect and detach as its view is created,
 * updated and released, while tick must be polled to copy position and duration. stop releases
 * everything and makes pending callbacks no-ops; the file also holds the engine-switch actions and
 * the hand-off to an external player.
 */
package com.brirotix.player

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

@Suppress("DEPRECATION")
class AlternativePlayback(private val vm: DemoViewModel) {
    private var core: LibVLC? = null
    private var engine: MediaPlayer? = null
    private var layout: VLCVideoLayout? = null
    /**
     * Position in ms to jump to on the first Playing event; resumed makes sure that jump happens
     * only once per open.
     */
    private var resume = 0L
    private var resumed = false
    /**
     * Bumped by every open and stop; each listener captures its own value, so events posted by an
     * older player are dropped.
     */
    private var generation = 0
    /**
     * Time of open on the elapsedRealtime clock, used by tick's 20 s no-video timeout.
     */
    private var began = 0L
    /**
     * Compose state, so labels such as the engine-switch action recompose when the engine starts
     * or stops.
     */
    var active by mutableStateOf(false)
        private set

    /**
     * Set once a Vout event reports at least one output; it gates picture ticking and disarms the
     * timeout.
     */
    var videoSeen = false
        private set

    /**
     * Last value passed to setVideoScale; cleared on attach and stop so the next aspect call
     * applies again.
     */
    private var appliedAspect: String? = null

    fun open(url: String, at: Long) {
        // Stopping first releases any previous instance and bumps generation before the new state
        // is set.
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
                // Runs after stop's increment, so this player's owner value differs from every
                // earlier listener's.
                val owner = ++generation
                val main = Handler(Looper.getMainLooper())
                it.setEventListener { event ->
                    val type = event.type
                    // Only Vout events carry a meaningful output count; it is read here so the
                    // posted block captures a plain value.
                    val outputs = if (type == MediaPlayer.Event.Vout) event.voutCount else 0
                    main.post {
                        // Ignore events from a player that has since been replaced or stopped
                        if (owner != generation || !active) return@post
                        when (type) {
                            MediaPlayer.Event.Playing -> {
                                vm.loadingPlayback = false; vm.isPlaying = true
                                // Later Playing events, for example after a pause, do not seek
                                // again; open(url, 90_000) seeks to 90 000 ms exactly once.
                                if (!resumed) { resumed = true; if (resume > 0L) it.time = resume }
                            }
                            MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> { vm.features.usageSample(); vm.isPlaying = false }
                            MediaPlayer.Event.EndReached -> { vm.saveProgress(true); vm.isPlaying = false; vm.controls = true; vm.episodeEnded() }
                            MediaPlayer.Event.EncounteredError -> fail()
                            // A Vout event with zero outputs leaves videoSeen false, so the
                            // timeout in tick can still fire.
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
            // The local media handle is released straight after setMedia, so the player holds the
            // only remaining use of it.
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

    /**
     * Called on every surface update, so a repeated value returns early. "Rellenar" maps to
     * fit-screen, and any unlisted value such as "Ajustar" maps to best-fit.
     */
    fun aspect(value: String) {
        val target = engine ?: return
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

    /**
     * Attaching also starts playback, so the media set in open only plays once a view exists;
     * re-attaching the same view does nothing.
     */
    fun attach(view: VLCVideoLayout) {
        val target = engine ?: return
        if (layout === view) return
        target.detachViews(); layout = view; appliedAspect = null
        target.attachViews(view, null, false, false)
        vm.pictures.surface.attach(videoSurface(view))
        target.play()
    }

    fun detach(view: VLCVideoLayout) {
        // Only the currently attached layout is detached. A recent frame is captured before the
        // surface goes away.
        if (layout === view) {
            vm.pictures.captureRecent(true)
            vm.pictures.surface.detach(videoSurface(view))
            engine?.detachViews(); layout = null
        }
    }

    fun play() { engine?.play() }
    fun pause() { engine?.pause(); vm.isPlaying = false }
    fun toggle() = if (playing) pause() else play()
    /**
     * Negative targets are clamped to 0.
     */
    fun seek(at: Long) { engine?.time = at.coerceAtLeast(0L) }
    val position: Long get() = engine?.time?.coerceAtLeast(0L) ?: 0L
    val duration: Long get() = engine?.length?.coerceAtLeast(0L) ?: 0L
    val playing: Boolean get() = engine?.isPlaying == true

    /**
     * Entries with negative ids are left out. A blank name is replaced by id + 1, so an unnamed
     * track with id 2 is listed as "3".
     */
    fun tracks(subtitles: Boolean): List<Pair<Int, String>> =
        (if (subtitles) engine?.spuTracks else engine?.audioTracks).orEmpty()
            .filter { it.id >= 0 }.map { it.id to (it.name ?: "").ifBlank { "${it.id + 1}" } }

    fun track(id: Int, subtitles: Boolean) {
        if (subtitles) engine?.setSpuTrack(id) else engine?.setAudioTrack(id)
    }

    fun tick() {
        vm.position = position
        // Duration falls back from the engine's length, when it is above 0, to the episode's
        // duration, then the entry's, then 0.
        vm.duration = duration.takeIf { it > 0L } ?: vm.session?.episode?.durationMs ?: vm.session?.entry?.durationMs ?: 0L
        vm.isPlaying = playing
        if (videoSeen) vm.pictures.tick()
        // Give up if playback runs for 20 s without any video output
        if (!videoSeen && playing && SystemClock.elapsedRealtime() - began > 20_000L) fail()
    }

    /**
     * Shown for player errors and for the timeout; it pauses, clears loading and brings the
     * controls back.
     */
    private fun fail() {
        pause(); vm.loadingPlayback = false
        vm.playbackError = vm.tr(
            "El motor alternativo tampoco pudo mostrar el vídeo. Puedes volver o abrir otro reproductor instalado.",
            "The alternative engine could not display this video either. Go back or open another installed player.")
        vm.controls = true
    }

    fun stop() {
        appliedAspect = null
        // Together with active = false, this makes any event already posted to the main thread
        // return early.
        generation++
        active = false
        engine?.setEventListener(null)
        // Wrapped so a failing native call still lets the references below be cleared; with
        // nothing open, every call is null-guarded.
        runCatching { engine?.stop(); engine?.detachViews(); engine?.release() }
        engine = null; layout = null
        runCatching { core?.release() }
        core = null
        vm.isPlaying = false
    }
}

@Composable
fun AlternativeSurface(vm: DemoViewModel, modifier: Modifier) {
    val aspect = vm.setting("aspect", "Ajustar")
    // Clipped so the 1.15 zoom from picture does not spill outside the box.
    Box(modifier = modifier.background(Color.Black).clipToBounds(), contentAlignment = Alignment.Center) {
        AndroidView(
            modifier = Modifier.picture(aspect)
                .focusProperties { if (vm.page !in listOf(Page.PLAYER, Page.INTRO)) canFocus = false },
            factory = {
                VLCVideoLayout(it).also { layout ->
                    layout.blockInlineVideoFocus(vm.page)
                    // Keeps the display awake while this view is shown.
                    layout.keepScreenOn = true
                }
            },
            onRelease = { layout -> vm.alternative.detach(layout) },
            update = { layout ->
                layout.blockInlineVideoFocus(vm.page)
                vm.alternative.attach(layout)
                vm.alternative.aspect(aspect)
            },
        )
    }
}

/** The Picture setting on an engine's view in a centred box (both engines' surfaces use it). */
fun Modifier.picture(aspect: String): Modifier =
    when (aspect) {
        "16:9" -> fillMaxWidth().aspectRatio(16f / 9f)
        "4:3" -> fillMaxHeight().aspectRatio(4f / 3f)
        else -> fillMaxSize()
    }.graphicsLayer { if (aspect == "Zoom") { scaleX = 1.15f; scaleY = 1.15f } }

@Composable
fun PlaybackEngineActions(vm: DemoViewModel, initial: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        // The id depends on whether these actions open a panel and take initial focus.
        val firstId = if (initial) "panel-first" else "engine-alternative"
        val (name, action) = if (vm.alternative.active) "Volver al motor principal" to "Return to main engine"
        else "Usar motor alternativo integrado" to "Use integrated alternative engine"
        // The same button switches either way, depending on whether the alternative engine is
        // active.
        Action(vm, firstId, vm.tr(name, action), initialFocus = initial) { if (vm.alternative.active) vm.retryCompatibleVideo() else vm.useAlternativePlayer() }
        // Child profiles get no option to leave the app for another player.
        if (!vm.profile.child) Action(vm, "engine-external", vm.tr("Abrir con otro reproductor instalado", "Open another installed player")) { vm.requestExternalPlayer() }
    }
}

fun DemoViewModel.requestExternalPlayer() {
    val s = session ?: return
    // Checked here and again inside the confirmation, since the session can change before the user
    // confirms.
    if (profile.child || !canPlay(s.entry)) return
    confirmation = Confirmation(tr("Abrir otro reproductor", "Open another player"),
        tr("La reproducci\u00f3n saldr\u00e1 de Start Point Player. El progreso y las funciones de la app no se sincronizan desde el otro reproductor.",
            "Playback will leave Start Point Player. Progress and app features cannot sync back from the other player.")) {
        // The episode's locator is used before the entry's; without either, the confirmation does
        // nothing.
        val url = (s.episode?.locator ?: s.entry.locator)?.takeIf { canPlay(s.entry) } ?: return@Confirmation
        val context = getApplication<Application>()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
        // With no activity able to view the URL as video, only a notice is shown and playback
        // keeps running.
        if (context.packageManager.queryIntentActivities(intent, 0).isEmpty())
            notice = Notice(tr("No hay otro reproductor", "No other player"), tr("Instala un reproductor compatible en el Fire TV y vuelve a intentarlo.", "Install a compatible player on Fire TV and try again."))
        else {
            // Progress is saved and both engines are stopped before handing off, since the other
            // player cannot report back.
            saveProgress()
            alternative.stop()
            player.stop()
            // NEW_TASK is required when starting an activity from the application context; a
            // failed start only shows a notice.
            runCatching { context.startActivity(Intent.createChooser(intent, tr("Elegir reproductor", "Choose player")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { notice = Notice(tr("No se pudo abrir", "Unable to open"), tr("No se pudo abrir otro reproductor.", "Unable to open another player.")) }
        }
    }
}
