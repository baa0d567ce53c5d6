package com.brirotix.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind

// The HomeScreen composable,
// which lays out the navigation column, the library panel and the kind tiles.
@Composable
fun HomeScreen(vm: DemoViewModel) {
    // One requester per kind, remembered across recompositions, so the preview panel's left key
    // can return focus to the tile of the active kind.
    val kindFocus = remember { MediaKind.entries.associateWith { FocusRequester() } }
    val previewFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Child profiles get their own home and return early, so the preview effect and adult layout
    // below are never composed for them. `&&` binds tighter than `||`: the kids home shows once
    // loading ends without error, or whenever the index already holds items, even during a reload
    // or after a failure.
    if (vm.profile.child) {
        if (!vm.libraryLoading && vm.libraryLoadError == null || vm.index.all.isNotEmpty()) KidsHomeScreen(vm)
        else LibraryPreparation(vm, Modifier.fillMaxSize())
        return
    }

    // Any change of kind, page, state revision or source revision cancels the running effect and
    // schedules the preview again.
    LaunchedEffect(vm.homeKind, vm.page, vm.stateRevision, vm.sourceRevision) {
        vm.schedulePreview()
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(Modifier.width(200.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Action(vm, "home-nav-LISTS", vm.tr("Mis listas", "My sources"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.LISTS) })
            Action(vm, "home-nav-FAVORITES", vm.tr("Favoritos", "Favorites"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.FAVORITES) })
            Action(vm, "home-nav-COLLECTIONS", vm.tr("Carpetas personales", "Personal folders"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.COLLECTIONS) })
            Action(vm, "home-nav-GUIDE", vm.tr("Guía de TV", "TV guide"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.GUIDE) })
            Action(vm, "home-nav-SPORTS", vm.tr("Deportes", "Sports"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.SPORTS) })
            if (vm.isAdmin) Action(vm, "home-manage-profiles", vm.tr("Perfiles", "Profiles"), Modifier.fillMaxWidth(), onClick = vm::profilesSettings)
            Action(vm, "home-update-all", vm.tr("Actualizar listas", "Update sources"), Modifier.fillMaxWidth(), onClick = vm::updateAll)
            Spacer(Modifier.weight(1f))
            Txt(vm.sourceLabel.ifBlank { vm.tr("Sin lista asignada", "No assigned source") }, 15, bold = true)
            // Counts every kind, not just the active one.
            val total = MediaKind.entries.sumOf(vm::importedTotal)
            Txt(
                vm.tr("${count(total)} títulos en ${vm.visibleSources.size} listas", "${count(total)} items in ${vm.visibleSources.size} sources"),
                13,
                muted
            )
            // Newest module time across all visible sources and media kinds.
            val updated = vm.visibleSources.maxOfOrNull { source ->
                MediaKind.entries.maxOf { vm.repo.remote.lastModule(source.id, it) }
            } ?: 0L
            // Zero means no module time is known, including when no sources are visible
            // (maxOfOrNull gives null), so the line is hidden.
            if (updated > 0) Txt(vm.tr("Actualizado: ", "Updated: ") + updatedAt(updated), 12, muted)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Txt(vm.tr("Tu biblioteca", "Your library"), 27, bold = true)
            if (vm.visibleSources.isEmpty()) {
                if (vm.permittedSources.isNotEmpty()) {
                    Txt(vm.tr("Ninguna lista seleccionada", "No sources selected"), 20, muted)
                    Action(vm, "select-sources", vm.tr("Mis listas", "My sources"), onClick = { vm.navigate(Page.LISTS) })
                } else {
                    Txt(vm.tr("Este perfil no tiene listas asignadas.", "This profile has no assigned sources."), 20, muted)
                    if (vm.isAdmin) Action(vm, "first-source", vm.tr("Agregar lista", "Add source"), onClick = { vm.openWizard() })
                }
            } else if ((vm.libraryLoading || vm.libraryLoadError != null) && vm.index.all.isEmpty()) {
                LibraryPreparation(vm, Modifier.fillMaxWidth().weight(1f))
            } else {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Column(Modifier.weight(1.1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        MediaKind.entries.forEach { kind ->
                            val active = vm.homeKind == kind
                            TvBox(
                                vm,
                                "home-$kind",
                                Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .onPreviewKeyEvent(homeKindKeyHandler(kind, vm, scope, previewFocus))
                                    .focusProperties { right = if (vm.recent(kind).isEmpty()) FocusRequester.Cancel else previewFocus },
                                selected = active,
                                focusRequester = kindFocus.getValue(kind),
                                onFocus = { vm.homeKind = kind },
                                onClick = { vm.navigate(vm.kindPage(kind)) }
                            ) { HomeKindTile(kind, vm) }
                        }
                    }
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(panel, RoundedCornerShape(12.dp))
                            .padding(17.dp)
                            .onPreviewKeyEvent { event ->
                                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && vm.homeKind != null) {
                                    // Both the down and up events of DPAD_LEFT are consumed, but
                                    // focus moves only on ACTION_DOWN, so one press jumps once to
                                    // the active kind tile. When no kind is active the key falls
                                    // through to default focus search.
                                    if (event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) kindFocus.getValue(vm.homeKind!!).requestFocus()
                                    true
                                } else false
                            },
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Txt(vm.tr("Continuar viendo", "Continue watching"), 20, bold = true)
                        // Null when no kind is active or the active kind has no recents; the panel
                        // then shows the brand instead.
                        val entry = vm.homeKind?.let { vm.recent(it).firstOrNull() }
                        if (entry == null) {
                            Spacer(Modifier.weight(1f))
                            Brand()
                            Txt(vm.tr("El lugar donde comienza la diversión.", "Where the fun begins."), 20, muted)
                            Spacer(Modifier.weight(1f))
                        } else {
                            TvBox(vm, "home-preview", Modifier.fillMaxWidth().weight(1f), focusRequester = previewFocus, onClick = { vm.playHomePreview() }) {
                                // Live video only while the session is a preview; otherwise the
                                // entry's artwork stands in.
                                if (vm.session?.preview == true) {
                                    VideoSurface(vm, Modifier.fillMaxSize())
                                    PlaybackStatus(vm, Modifier.align(Alignment.Center))
                                } else {
                                    RecentArtwork(vm, entry, Modifier.fillMaxSize())
                                }
                            }
                            Txt(entry.item.title, 22, bold = true)
                            ProgressSummary(vm, entry)
                            PlayAction(vm, "home-continue") { vm.playHomePreview() }
                        }
                    }
                }
                // Fixed height keeps the recent strip from taking space from the weighted panels
                // above.
                Column(Modifier.height(112.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The kind label is appended only while a kind is active.
                    Txt(vm.tr("Recientes", "Recent") + (vm.homeKind?.let { " · " + vm.label(it) } ?: ""), 17, bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        (vm.homeKind?.let { vm.recent(it) } ?: emptyList()).forEach { recent ->
                            Column(Modifier.weight(1f)) {
                                EntryRow(vm, recent, "recent-${recent.item.id}", false, Modifier.fillMaxWidth()) { vm.playRecent(recent) }
                                ProgressSummary(vm, recent)
                            }
                        }
                    }
                }
            }
        }
    }
}
