/*
 * Renders the screen shown when playback fails, choosing artwork and a bilingual title by media
 * kind. PlaybackFailure fills the whole screen and switches layout on session.live: live sessions
 * get a centered bordered card, and other sessions get a text column beside large artwork. Both
 * layouts use FailureButtons for the engine actions and the retry and back buttons.
 * InlinePlaybackFailure is a compact variant that reads the session from the view model and shows
 * key hints instead of buttons.
 */
package com.brirotix.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind

/**
 * The when is used as an expression, so it must cover every MediaKind; each of the three kinds
 * maps to its own error drawable.
 */
private fun failureArt(kind: MediaKind) = when (kind) {
    MediaKind.CHANNEL -> R.drawable.error_live
    MediaKind.MOVIE -> R.drawable.error_movie
    MediaKind.SERIES -> R.drawable.error_series
}

private fun DemoViewModel.failureTitle(kind: MediaKind): String {
    // Destructures a Pair of Spanish and English text, e.g. MOVIE yields the "película"/"movie"
    // pair, which tr then resolves to one string.
    val (es, en) = when (kind) {
        MediaKind.CHANNEL -> "No se pudo reproducir este canal" to "Unable to play this channel"
        MediaKind.MOVIE -> "No se pudo reproducir esta película" to "Unable to play this movie"
        MediaKind.SERIES -> "No se pudo reproducir este episodio" to "Unable to play this episode"
    }
    return tr(es, en)
}

@Composable
private fun FailureButtons(vm: DemoViewModel, session: Session) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Engine actions sit above the retry/back row, left-aligned with it.
        PlaybackEngineActions(vm)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            // The first string is the button's key; "error-back" on the next button matches the
            // key that PlaybackFailure provides through LocalRequestedFocus.
            Action(vm, "player-retry", vm.tr("Reintentar", "Retry"), Modifier.width(180.dp), onClick = { vm.retryCompatibleVideo() })
            // Back is marked for initial focus, so pressing OK right away leaves playback rather
            // than retrying.
            Action(vm, "error-back", vm.tr("Volver", "Back"), Modifier.width(180.dp), initialFocus = true, onClick = { vm.exitPlayback() })
        }
    }
}

@Composable
internal fun PlaybackFailure(vm: DemoViewModel, session: Session) {
    // Provides "error-back" as the requested focus key for everything composed inside this screen,
    // pairing with the Back button's key and initialFocus flag.
    CompositionLocalProvider(LocalRequestedFocus provides "error-back") {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(background, active, background)))
                .padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Brand()
            // weight(1f) makes this box take all the height left after Brand and the footer hint,
            // so the footer stays pinned at the bottom.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Live sessions get a card at 85% of the width with the art stacked above centered
                // text; other sessions use the split layout in the else branch.
                if (session.live) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .background(panel, RoundedCornerShape(22.dp))
                            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
                            .padding(28.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(painter = painterResource(failureArt(session.entry.item.kind)), contentDescription = null, modifier = Modifier.height(160.dp).width(210.dp))
                        Txt(vm.failureTitle(session.entry.item.kind), 29, bold = true)
                        Txt(
                            vm.tr("Puedes reintentar o volver para elegir otro contenido.", "Try again or go back to choose something else."),
                            18,
                            color = muted,
                        )
                        FailureButtons(vm, session)
                    }
                } else {
                    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(35.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The 1.1 and 1 weights share the row width left after the 35dp gap, so
                        // the text column gets about 52% of it (1.1 / 2.1) and the image gets the
                        // rest.
                        Column(modifier = Modifier.weight(1.1f), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                            Txt(vm.failureTitle(session.entry.item.kind), 36, bold = true, maxLines = 3)
                            Txt(
                                vm.tr("Puedes reintentar o volver para elegir otro contenido.", "Try again or go back to choose something else."),
                                20,
                                color = muted,
                                maxLines = 3,
                            )
                            FailureButtons(vm, session)
                        }
                        Image(painter = painterResource(failureArt(session.entry.item.kind)), contentDescription = null, modifier = Modifier.weight(1f).height(400.dp))
                    }
                }
            }
            // Kept outside the weighted box, so this hint shows in both layouts.
            Txt(vm.tr("Atrás: volver", "Back: return"), 15, color = muted, maxLines = 1)
        }
    }
}

@Composable
fun InlinePlaybackFailure(vm: DemoViewModel) {
    // With no active session nothing is composed, since the title and art both depend on the
    // entry's kind.
    val session = vm.session ?: return
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Image(painter = painterResource(failureArt(session.entry.item.kind)), contentDescription = null, modifier = Modifier.size(100.dp))
        Txt(vm.failureTitle(session.entry.item.kind), 17, bold = true, maxLines = 2)
        // There are no buttons in this view; the hint names the OK and Back keys instead.
        Txt(
            vm.tr("OK: reintentar · Atrás: volver", "OK: retry · Back: return"),
            13,
            color = muted,
            maxLines = 1,
        )
    }
}
