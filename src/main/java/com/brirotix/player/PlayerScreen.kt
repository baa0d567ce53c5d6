package com.brirotix.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.media3.common.C

/**
 * Full-screen playback: the picture, the seek stills while the timeline moves, the controls
 * while shown, and the side panel (audio, subtitles, cast, source, engine) while open. A failed
 * session shows PlaybackFailure instead. Back closes the top layer first (handlePlayerBack).
 */
@Composable
fun PlayerScreen(vm: DemoViewModel) {
    BackHandler { if (!vm.handlePlayerBack()) vm.back() }
    val session = vm.session
    if (session != null && vm.playbackError != null && !vm.loadingPlayback) {
        PlaybackFailure(vm, session)
        return
    }
    // With the controls hidden no control holds focus, so the screen itself takes the keys.
    val screenFocus = remember { FocusRequester() }
    LaunchedEffect(vm.controls, vm.playerPanel) {
        if (!vm.controls && vm.playerPanel == null) {
            withFrameNanos { }
            requestInitialFocus(true, screenFocus)
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(screenFocus).onPreviewKeyEvent {
            val native = it.nativeKeyEvent
            // While the controls are hidden, the first key only brings them back (focus on play).
            if (!vm.controls && vm.playerPanel == null && native.keyCode != AndroidKeyEvent.KEYCODE_BACK) {
                if (native.action == AndroidKeyEvent.ACTION_DOWN) vm.interact()
                true
            } else false
        }.focusable(),
        contentAlignment = Alignment.Center,
    ) {
        VideoSurface(vm, Modifier.fillMaxSize())
        val pictures = vm.pictures
        if (pictures.active) {
            (pictures.thumbnail ?: pictures.background)?.let {
                Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        if (vm.loadingPlayback) CircularProgressIndicator(color = accent)
        if (session != null && (vm.controls || vm.playerPanel != null)) {
            PlayerControls(vm, session, Modifier.align(Alignment.BottomCenter))
        }
        if (session != null && vm.playerPanel != null) {
            PlayerPanel(vm, session, Modifier.align(Alignment.CenterEnd))
        }
    }
}

@Composable
private fun PlayerControls(vm: DemoViewModel, session: Session, modifier: Modifier) {
    val live = session.live
    Column(
        modifier.fillMaxWidth().background(background.copy(alpha = .82f)).padding(horizontal = 36.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Txt(session.entry.item.title + (session.episode?.let { " · " + it.title } ?: ""), 22, bold = true, maxLines = 1)
        if (live) {
            Txt(vm.tr("EN DIRECTO", "LIVE"), 14, accent, bold = true)
        } else {
            // The timeline: ◀ ▶ move the seek target (with stills), OK plays from there.
            val shown = if (vm.pictures.active) vm.pictures.target else vm.position
            TvBox(
                vm, "player-timeline", Modifier.fillMaxWidth().height(34.dp).onPreviewKeyEvent {
                    val native = it.nativeKeyEvent
                    val step = when (native.keyCode) {
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> -10_000L
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> 10_000L
                        else -> return@onPreviewKeyEvent false
                    }
                    if (native.action == AndroidKeyEvent.ACTION_DOWN) vm.pictures.move(shown + step)
                    true
                },
                onClick = { vm.playPause() },
            ) {
                Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Txt(formatTime(shown), 14, maxLines = 1)
                    val fraction = if (vm.duration > 0) (shown.toFloat() / vm.duration).coerceIn(0f, 1f) else 0f
                    LinearProgressIndicator({ fraction }, Modifier.weight(1f).height(4.dp), color = accent, trackColor = active)
                    Txt(formatTime(vm.duration), 14, muted, maxLines = 1)
                }
            }
        }
        Row(
            Modifier.onPreviewKeyEvent {
                // ▼ from the controls opens the cast of a title that is not live.
                val native = it.nativeKeyEvent
                if (live || native.keyCode != AndroidKeyEvent.KEYCODE_DPAD_DOWN) return@onPreviewKeyEvent false
                if (native.action == AndroidKeyEvent.ACTION_DOWN) vm.openPanel("cast")
                true
            },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (live) {
                Action(vm, "player-channel-previous", vm.tr("Canal anterior", "Previous channel"), icon = Glyph.PREVIOUS) { vm.zap(-1) }
            } else {
                Action(vm, "player-rewind", "10 s", icon = Glyph.FAST_BACK) { vm.seek(-10_000L) }
            }
            Action(
                vm, "player-play", if (vm.isPlaying) vm.tr("Pausa", "Pause") else vm.tr("Reproducir", "Play"),
                icon = if (vm.isPlaying) Glyph.PAUSE else Glyph.PLAY, primary = true,
            ) { vm.playPause() }
            if (live) {
                Action(vm, "player-channel-next", vm.tr("Canal siguiente", "Next channel"), icon = Glyph.NEXT) { vm.zap(1) }
            } else {
                Action(vm, "player-forward", "30 s", icon = Glyph.FAST_FORWARD) { vm.seek(30_000L) }
                if (vm.nextEpisode() != null) Action(vm, "player-next-episode", vm.tr("Siguiente episodio", "Next episode"), icon = Glyph.NEXT) { vm.playNext() }
            }
            Action(vm, "player-audio", vm.tr("Audio", "Audio"), icon = Glyph.AUDIO) { vm.openPanel("audio") }
            Action(vm, "player-subtitles", vm.tr("Subtítulos", "Subtitles"), icon = Glyph.SUBTITLES) { vm.openPanel("subtitles") }
            if (!live) Action(vm, "player-cast", vm.tr("Reparto", "Cast"), icon = Glyph.PEOPLE) { vm.openPanel("cast") }
            if (vm.providers(session.entry).size > 1) Action(vm, "player-source", vm.tr("Fuente", "Source"), icon = Glyph.REFRESH) { vm.openPanel("source") }
            Action(vm, "player-engine", vm.tr("Reproductor", "Player"), icon = Glyph.SETTINGS) { vm.openPanel("engine") }
        }
    }
}

/** The side panel of the player; its first row is "panel-first", where openPanel sends focus. */
@Composable
private fun PlayerPanel(vm: DemoViewModel, session: Session, modifier: Modifier) {
    Column(
        modifier.width(380.dp).fillMaxSize().background(panel.copy(alpha = .95f)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        fun id(index: Int, rest: String) = if (index == 0) "panel-first" else rest
        when (vm.playerPanel) {
            "audio", "subtitles" -> {
                val subtitles = vm.playerPanel == "subtitles"
                Txt(if (subtitles) vm.tr("Subtítulos", "Subtitles") else vm.tr("Audio", "Audio"), 20, bold = true)
                val type = if (subtitles) C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
                val tracks = vm.tracks.filter { it.type == type }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (subtitles) item {
                        Action(vm, "panel-first", vm.tr("Desactivar subtítulos", "Turn subtitles off"), Modifier.fillMaxWidth()) { vm.disableSubtitles() }
                    }
                    itemsIndexed(tracks) { index, track ->
                        val label = track.label.ifBlank { vm.tr("Pista", "Track") + " ${index + 1}" }
                        Action(vm, id(if (subtitles) index + 1 else index, "track-$type-$index"), label, Modifier.fillMaxWidth()) { vm.chooseTrack(track) }
                    }
                }
                if (tracks.isEmpty()) Txt(vm.tr("No hay pistas para elegir.", "No tracks to choose."), 15, muted)
            }
            "cast" -> {
                Txt(vm.tr("Reparto", "Cast"), 20, bold = true)
                val cast = vm.resolved(session.entry).cast
                if (cast.isEmpty()) {
                    Txt(
                        if (vm.castLoading) vm.tr("Cargando reparto…", "Loading cast…")
                        else vm.tr("Sin información de reparto.", "No cast information."),
                        15, muted,
                    )
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    itemsIndexed(cast) { index, member ->
                        Action(vm, id(index, "cast-$index"), member.name, Modifier.fillMaxWidth(), subtitle = member.role.ifBlank { null }) { vm.openPerson(member) }
                    }
                }
            }
            "source" -> {
                Txt(vm.tr("Fuente", "Source"), 20, bold = true)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    itemsIndexed(vm.providers(session.entry)) { index, member ->
                        Action(vm, id(index, "player-provider-$index"), vm.sourceName(member), Modifier.fillMaxWidth(), selected = member.item.sourceId == session.entry.item.sourceId) {
                            vm.changePlaybackProvider(member)
                        }
                    }
                }
            }
            else -> {
                Txt(vm.tr("Reproductor", "Player"), 20, bold = true)
                PlaybackEngineActions(vm, initial = true)
            }
        }
    }
}
