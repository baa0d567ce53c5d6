package com.brirotix.player

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.videolan.libvlc.util.VLCVideoLayout

@Composable
fun AlternativeSurface(vm: DemoViewModel, modifier: Modifier) {
    val aspect = vm.setting("aspect", "Ajustar")
    // clipToBounds keeps the 1.15× "Zoom" scale from drawing outside the box.
    Box(modifier = modifier.background(Color.Black).clipToBounds(), contentAlignment = Alignment.Center) {
        // "16:9" fills the width and "4:3" fills the height. "Zoom" and "Ajustar" fill the box.
        val aspectModifier = when (aspect) {
            "16:9" -> Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            "4:3" -> Modifier.fillMaxHeight().aspectRatio(4f / 3f)
            else -> Modifier.fillMaxSize()
        }
        AndroidView(
            modifier = aspectModifier
                .graphicsLayer { if (aspect == "Zoom") { scaleX = 1.15f; scaleY = 1.15f } }
                .focusProperties { if (vm.page !in listOf(Page.PLAYER, Page.INTRO)) canFocus = false },
            factory = {
                VLCVideoLayout(it).also { layout ->
                    layout.blockInlineVideoFocus(vm.page)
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

@Composable
fun PlaybackEngineActions(vm: DemoViewModel, initial: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        val firstId = if (initial) "panel-first" else "engine-alternative"
        val (name, action) = if (vm.alternative.active) "Volver al motor principal" to "Return to main engine"
        else "Usar motor alternativo integrado" to "Use integrated alternative engine"
        // One button toggles between engines, depending on which is active.
        Action(vm, firstId, vm.tr(name, action), initialFocus = initial) { if (vm.alternative.active) vm.retryCompatibleVideo() else vm.useAlternativePlayer() }
        if (!vm.profile.child) Action(vm, "engine-external", vm.tr("Abrir con otro reproductor instalado", "Open another installed player")) { vm.requestExternalPlayer() }
    }
}

fun DemoViewModel.requestExternalPlayer() {
    val s = session ?: return
    // Child profiles are refused here too, not only by hiding the button.
    if (profile.child || !canPlay(s.entry)) return
    confirmation = Confirmation(tr("Abrir otro reproductor", "Open another player"),
        tr("La reproducci\u00f3n saldr\u00e1 de Start Point Player. El progreso y las funciones de la app no se sincronizan desde el otro reproductor.",
            "Playback will leave Start Point Player. Progress and app features cannot sync back from the other player.")) {
        // canPlay is checked again when the prompt is confirmed, not only when it opens. An
        // episode locator wins over the entry's. With no URL the confirmation closes silently.
        val url = (s.episode?.locator ?: s.entry.locator)?.takeIf { canPlay(s.entry) } ?: return@Confirmation
        val context = getApplication<Application>()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
        // If no activity can take the intent, a notice is shown instead of launching the chooser.
        if (context.packageManager.queryIntentActivities(intent, 0).isEmpty())
            notice = Notice(tr("No hay otro reproductor", "No other player"), tr("Instala un reproductor compatible en el Fire TV y vuelve a intentarlo.", "Install a compatible player on Fire TV and try again."))
        else {
            // Progress is saved and both engines stop before leaving, because the other player
            // cannot report progress back.
            saveProgress()
            alternative.stop()
            player.stop()
            // FLAG_ACTIVITY_NEW_TASK is needed because this starts from the Application context. A
            // failed launch becomes a notice instead of an exception.
            runCatching { context.startActivity(Intent.createChooser(intent, tr("Elegir reproductor", "Choose player")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { notice = Notice(tr("No se pudo abrir", "Unable to open"), tr("No se pudo abrir otro reproductor.", "Unable to open another player.")) }
        }
    }
}
