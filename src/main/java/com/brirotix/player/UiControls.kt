/*
 * The focusable part of the kit: TvBox, the d-pad control that every button, row and card is
 * drawn with, and the controls, page frame and video pieces built on it. A TvBox records itself
 * as the page's focus (vm.lastFocus) when focused and takes focus when LocalRequestedFocus names
 * its id, which is how DemoApp restores focus after a page change or a dialog.
 */
package com.brirotix.player

import android.graphics.Bitmap
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.RemotePress
import kotlinx.coroutines.Job

/**
 * The focusable box of the kit. OK clicks; with onLongClick a hold of longPressMs long-clicks
 * instead, and with repeatHeld a hold keeps clicking (TvBoxKeyHandler). Focused, it shows an
 * accent outline; selected, a tinted fill.
 */
@Composable
fun TvBox(
    vm: DemoViewModel,
    id: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    initialFocus: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onFocused: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    repeatHeld: Boolean = false,
    longPressMs: Long = 1_000L,
    onClick: () -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    val requester = focusRequester ?: remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val press = remember { RemotePress(longPressMs) }
    val hold = remember { mutableStateOf<Job?>(null) }
    val repeated = remember { mutableStateOf(false) }
    val click = rememberUpdatedState(onClick)
    val longClick = rememberUpdatedState(onLongClick)
    DisposableEffect(press) { TvBoxHoldRelease(press, hold) }
    // Keys typed on a paired phone go to the window that holds this box (a dialog's own window).
    val view = LocalView.current
    DisposableEffect(view) {
        val root = view.rootView
        vm.mobileWindows.retain(root)
        TvBoxWindowRelease(vm, root)
    }
    val requested = LocalRequestedFocus.current
    LaunchedEffect(requested, vm.focusNonce) {
        if (requested == id) runCatching { requestFocusAfterFrame(listOf(requester)) }
        else if (requested == null && initialFocus) {
            withFrameNanos { }
            requestInitialFocus(true, requester)
        }
    }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .testTag(id)
            .focusRequester(requester)
            .onFocusChanged {
                val now = it.isFocused
                if (now && !focused) {
                    vm.focusedControl = id
                    vm.contextualHelp = ""
                    vm.lastFocus[vm.page] = id
                    onFocused()
                }
                focused = now
            }
            .onPreviewKeyEvent(TvBoxKeyHandler(enabled, repeatHeld, press, scope, vm, longClick, repeated, longPressMs, click, hold))
            .clickable(enabled = enabled) { vm.interact(); click.value() }
            .clip(shape)
            .background(if (focused) active else if (selected) accent.copy(alpha = .22f) else panel, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) accent else if (selected) accent.copy(alpha = .6f) else Color.Transparent, shape),
        contentAlignment = Alignment.CenterStart,
        content = content,
    )
}

/** A labelled button: an optional glyph, the text and an optional second line; containerColor tints it. */
@Composable
fun Action(
    vm: DemoViewModel,
    id: String,
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    initialFocus: Boolean = false,
    icon: Glyph? = null,
    size: Int = 16,
    subtitle: String? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    containerColor: Color? = null,
    onClick: () -> Unit,
) {
    TvBox(vm, id, modifier, selected, initialFocus, enabled, focusRequester, onClick = onClick) {
        // A primary action is tinted with the accent; containerColor gives another tint.
        (containerColor ?: if (primary) accent else null)?.let { Box(Modifier.matchParentSize().background(it.copy(alpha = .35f))) }
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            icon?.let { Symbol(it, text, Modifier.size((size + 4).dp), if (enabled) accent else muted) }
            Column {
                Txt(text, size, if (enabled) ink else muted, bold = primary, selected = selected, maxLines = 2)
                subtitle?.let { Txt(it, size - 3, muted, maxLines = 2) }
            }
        }
    }
}

/** A glyph button with its label beside it. */
@Composable
fun IconAction(vm: DemoViewModel, id: String, glyph: Glyph, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Action(vm, id, label, modifier, icon = glyph, onClick = onClick)
}

/** The buttons of the confirmation dialog. */
@Composable
fun ConfirmationAction(vm: DemoViewModel, id: String, text: String, glyph: Glyph, initialFocus: Boolean = false, onClick: () -> Unit) {
    Action(vm, id, text, initialFocus = initialFocus, icon = glyph, primary = initialFocus, onClick = onClick)
}

/** The play button of the home and live pages. */
@Composable
fun PlayAction(vm: DemoViewModel, id: String, onClick: () -> Unit) {
    Action(vm, id, vm.tr("Reproducir", "Play"), icon = Glyph.PLAY, primary = true, onClick = onClick)
}

/** A text field shown as a button; OK opens the editor and the typed text goes to onChange. */
@Composable
fun InputButton(
    vm: DemoViewModel,
    id: String,
    label: String,
    value: String,
    secret: Boolean = false,
    maxLength: Int = 120,
    trim: Boolean = false,
    onChange: (String) -> Unit,
) {
    TvBox(vm, id, Modifier.fillMaxWidth(), onClick = {
        vm.editText(label, value, secret, false, maxLength) { onChange(if (trim) it.trim() else it) }
    }) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 7.dp)) {
            Txt(label, 13, muted, maxLines = 1)
            Txt(if (value.isEmpty()) "—" else if (secret) "•".repeat(value.length.coerceAtMost(24)) else value, 17, maxLines = 1)
        }
    }
}

/** A catalog row: poster, title and the entry's group. */
@Composable
fun EntryRow(vm: DemoViewModel, entry: Entry, id: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    TvBox(vm, id, modifier.height(64.dp), selected, onFocused = { vm.selected = entry }, onLongClick = { vm.toggleFavorite(entry) }, onClick = onClick) {
        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Poster(entry, Modifier.width(38.dp).fillMaxSize())
            Column(Modifier.weight(1f)) {
                Txt(entry.item.title, 15, bold = true, maxLines = 1)
                Txt(entry.item.categories.firstOrNull().orEmpty(), 12, muted, maxLines = 1)
            }
            if (vm.isFavorite(entry)) Symbol(Glyph.HEART, vm.tr("Favorito", "Favorite"), Modifier.size(16.dp), accent)
        }
    }
}

/** The progress bar and time left of an entry that was partly watched. */
@Composable
fun ProgressSummary(vm: DemoViewModel, entry: Entry) = CompactProgressSummary(vm, entry)

/** An entry's artwork, loaded through the provider service's image cache; the title stands in. */
@Composable
fun Poster(entry: Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val state by produceState(PosterState(), entry.image) {
        value = PosterState(runCatching { PlayerRuntime.get(context).service.image(entry) }.getOrNull(), true)
    }
    val bitmap: Bitmap? = state.bitmap
    Box(modifier.clip(RoundedCornerShape(6.dp)).background(active), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), entry.item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (state.done) {
            Txt(entry.item.title, 12, muted, maxLines = 3, center = true, modifier = Modifier.padding(4.dp))
        }
    }
}

/** The player's picture: the main engine's view, or the alternative engine's surface. */
@Composable
fun VideoSurface(vm: DemoViewModel, modifier: Modifier = Modifier) {
    if (vm.alternative.active) {
        AlternativeSurface(vm, modifier)
        return
    }
    val page = vm.page
    val aspect = vm.setting("aspect", "Ajustar")
    // The Picture setting as on the alternative engine's surface: the same box, and the view's
    // resize mode for its scale (16:9 and 4:3 stretch to their box, Zoom and Rellenar crop to fill).
    Box(modifier.background(Color.Black).clipToBounds(), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    useController = false
                    player = vm.player
                }
            },
            modifier = Modifier.picture(aspect),
            update = {
                it.blockInlineVideoFocus(page)
                it.resizeMode = when (aspect) {
                    "16:9", "4:3" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "Zoom", "Rellenar" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
        )
    }
}

/** A spinner while playback loads, or the failure line over an inline picture. */
@Composable
fun PlaybackStatus(vm: DemoViewModel, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (vm.playbackError != null) InlinePlaybackFailure(vm)
        else if (vm.loadingPlayback) CircularProgressIndicator(color = accent)
    }
}

/**
 * The page frame: the header with the title and the places that open from it (search, filter,
 * reminders, statistics), the page below, and the key guide of the focused control at the
 * bottom. The Menu key runs the page's menu action (settings on Home, a title's actions, the
 * guide's reminder, else search).
 */
@Composable
fun Scaffold(vm: DemoViewModel, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(background).padding(horizontal = 28.dp, vertical = 16.dp).onPreviewKeyEvent {
            val native = it.nativeKeyEvent
            if (native.keyCode != AndroidKeyEvent.KEYCODE_MENU) return@onPreviewKeyEvent false
            if (native.action == AndroidKeyEvent.ACTION_UP) vm.menuAction()
            true
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Brand(compact = true)
            Txt(title, 22, bold = true, maxLines = 1, modifier = Modifier.padding(start = 12.dp))
            Spacer(Modifier.weight(1f))
            if (vm.authenticated && vm.page != Page.PROFILES) {
                HeaderAction(vm, "header-search", Glyph.SEARCH, vm.tr("Buscar", "Search")) { vm.globalSearch() }
                HeaderAction(vm, "header-filter", Glyph.FILTER, vm.tr("Filtrar", "Filter")) { vm.navigate(Page.FILTER) }
                HeaderAction(vm, "header-reminders", Glyph.BELL, vm.tr("Avísame", "Reminders")) { vm.navigate(Page.REMINDERS) }
                HeaderAction(vm, "header-stats", Glyph.STATS, vm.tr("Estadísticas", "Statistics")) { vm.navigate(Page.STATS) }
            }
        }
        if (vm.status.isNotBlank()) Txt(vm.status, 15, accent, maxLines = 2)
        Column(Modifier.fillMaxWidth().weight(1f), content = content)
        Txt(focusHelp(vm), 13, muted, maxLines = 1)
    }
}

/** A header button; it is also a focus route, so key handlers can send focus up to it. */
@Composable
private fun HeaderAction(vm: DemoViewModel, id: String, glyph: Glyph, label: String, onClick: () -> Unit) {
    val focus = remember { FocusRequester() }
    BindFocusRoute(vm, id) { focus.requestFocus() }
    TvBox(vm, id, Modifier.size(44.dp), selected = false, focusRequester = focus, onClick = onClick) {
        Symbol(glyph, label, Modifier.fillMaxSize().padding(9.dp), accent)
    }
}

// ---- Colour of the category list's counts. It follows the palette; vm is the caller's view model.

fun themeFocusDot(vm: DemoViewModel): Color = accent
