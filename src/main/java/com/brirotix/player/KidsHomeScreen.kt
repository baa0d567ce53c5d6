/*
 * Builds the home screen for a kids profile from the state held in DemoViewModel. The top part has
 * a header with the avatar, a greeting and pills for favorites and switching profile, then one
 * card per media kind, an optional sports action and the time indicator. The bottom part is two
 * panels fed by the same vm.recent(kind) list: a "keep watching" panel for the first entry and a
 * row of tiles for every entry. Taps are passed back to the view model as navigation, playback or
 * favorite toggles. An effect asks the view model to schedule a preview whenever the selected kind
 * or either revision counter changes.
 */
package com.brirotix.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind

@Composable
fun KidsHomeScreen(vm: DemoViewModel) {
    // The effect runs once on first composition. Its coroutine is cancelled and started again
    // whenever homeKind, stateRevision or sourceRevision changes, so schedulePreview follows the
    // current kind and data.
    LaunchedEffect(vm.homeKind, vm.stateRevision, vm.sourceRevision) { vm.schedulePreview() }
    Column(Modifier.fillMaxSize(),verticalArrangement=Arrangement.spacedBy(17.dp)) {
        Row(Modifier.height(118.dp),horizontalArrangement=Arrangement.spacedBy(20.dp),verticalAlignment=Alignment.CenterVertically) {
            Image(
                painter = painterResource(
                    when {
                        // Avatar 12 gets the kids fox drawable. Every other avatar value goes
                        // through profileAvatarResource.
                        vm.profile.avatar==12 -> R.drawable.kids_fox
                        else -> profileAvatarResource(vm.profile.avatar)
                    }
                ),
                contentDescription = null,
                modifier = Modifier.width(175.dp).fillMaxHeight(),
                contentScale = ContentScale.Fit
            )
            // Weight 1f gives this column the width left after the fixed 175dp image, the two
            // pills and the gaps. That pushes both pills to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // vm.tr takes the Spanish text first and the English text second. For a profile
                // named Ana, the English result is "Hi, Ana!".
                Txt(vm.tr("¡Hola, ","Hi, ")+vm.profile.name+"!",38,bold=true)
                Txt(vm.tr("¿Qué vemos hoy?","What shall we watch today?"),25,Color(0xFFD6DCFF))
            }
            KidsPill(vm,"home-nav-FAVORITES",vm.tr("Mis favoritos","My favorites"),Glyph.HEART,true){vm.navigate(Page.FAVORITES)}
            KidsPill(vm,"home-profile",vm.tr("Cambiar perfil","Switch profile"),Glyph.PEOPLE){vm.switchProfile()}
        }
        Row(Modifier.height(166.dp),horizontalArrangement=Arrangement.spacedBy(17.dp),verticalAlignment=Alignment.Top){
            // Each MediaKind entry gets a card with weight 1f, so all cards have equal width. With
            // four kinds, each card gets a quarter of the row width after three 17dp gaps.
            MediaKind.entries.forEach{kind->KidsMediaCard(vm,kind,Modifier.weight(1f).fillMaxHeight())}
        }
        // The sports action is composed only when the profile has sports enabled, so the layout
        // below moves up when it is absent.
        if (vm.profile.sportsEnabled) Action(vm,"kids-sports",vm.tr("Deportes","Sports")){vm.navigate(Page.SPORTS)}
        KidsTimeIndicator(vm)
        // A null homeKind falls back to CHANNEL for the panels. The effect keys above still use
        // the raw nullable value.
        val kind = vm.homeKind ?: MediaKind.CHANNEL
        val recent = vm.recent(kind)
        // The first entry of the list is treated as the latest one. An empty list gives null, and
        // the panel shows its placeholder text instead.
        val last = recent.firstOrNull()
        // One gradient brush is shared by both bottom panels so that they match.
        val panelBrush = Brush.verticalGradient(
            listOf(Color(0xFF2D4386), Color(0xFF202F68))
        )
        // Weight 1f hands this row all the vertical space left below the fixed-height header and
        // card rows.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(17.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With weights of 1.08 and 1, this panel gets about 52% of the width left after the
            // 17dp gap, and the recent panel gets about 48%.
            Column(
                Modifier
                    .weight(1.08f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(26.dp))
                    .background(panelBrush)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Txt(vm.tr("Seguir disfrutando", "Keep watching"), 26, bold = true)
                if (last == null) {
                    Txt(
                        vm.tr(
                            "Lo que veas aparecerá aquí.",
                            "Your last watched item will appear here."
                        ),
                        20,
                        Muted,
                        maxLines = 3
                    )
                } else {
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            Modifier
                                .weight(1.15f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(18.dp)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The comparison with true treats a null session and a preview value
                            // of false the same way, so both show static artwork. Only an active
                            // preview shows the video surface with its status centred on top.
                            if (vm.session?.preview == true) {
                                VideoSurface(vm, Modifier.fillMaxSize())
                                PlaybackStatus(vm, Modifier.align(Alignment.Center))
                            } else {
                                RecentArtwork(vm, last, Modifier.fillMaxSize())
                            }
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Txt(last.item.title, 24, bold = true, maxLines = 3)
                            ProgressSummary(vm, last)
                            // Play resumes the same entry that this panel shows.
                            KidsPill(
                                vm,
                                "home-continue",
                                vm.tr("Reproducir", "Play"),
                                Glyph.PLAY
                            ) { vm.playRecent(last) }
                        }
                    }
                }
            }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(26.dp))
                    .background(panelBrush)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(17.dp)
            ) {
                Txt(vm.tr("Tus últimas aventuras", "Your recent adventures"), 26, bold = true)
                // On an empty list, only this hint appears. The row below is still composed but
                // contains no tiles.
                if (recent.isEmpty()) {
                    Txt(
                        vm.tr("¡Elige algo y empieza!", "Choose something and get started!"),
                        20,
                        Muted,
                        maxLines = 3
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each entry, including the one already shown in the left panel, gets a tile
                    // with weight 1f. Tiles therefore narrow as the list grows. The focus key is
                    // built from the item id. A click plays the entry and a long press toggles it
                    // as a favorite.
                    recent.forEach { entry ->
                        TvBox(
                            vm,
                            "kids-recent-${entry.item.id}",
                            Modifier.weight(1f),
                            onClick = { vm.playRecent(entry) },
                            onLongClick = { vm.toggleFavorite(entry) }
                        ) {
                            Column(verticalArrangement = Arrangement.Top) {
                                RecentArtwork(
                                    vm,
                                    entry,
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1.15f)
                                        .clip(RoundedCornerShape(17.dp))
                                )
                                Txt(
                                    entry.item.title,
                                    14,
                                    bold = true,
                                    maxLines = 2,
                                    modifier = Modifier.padding(6.dp)
                                )
                                ProgressSummary(vm, entry)
                            }
                        }
                    }
                }
            }
        }
    }
}
