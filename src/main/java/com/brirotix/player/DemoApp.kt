/*
 * Hosts the app's root screen: it picks the screen to show from the view model's current page,
 * wraps it in a dark theme, and layers any open dialogs on top. Two loops run beside it: one calls
 * tick every half second, and one clears the status text after a pause. Several composition locals
 * are provided to everything below: the view model, the focus key to request, a scaled density and
 * a layout direction. Focus is restored through vm.lastFocus, keyed by page, and re-read whenever
 * focusNonce changes.
 */
package com.brirotix.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.brirotix.player.domain.MediaKind

import kotlinx.coroutines.delay

/**
 * Defaults to null, so only composables inside DemoApp's provider block receive the model.
 */
val LocalDemoModel = staticCompositionLocalOf<DemoViewModel?> { null }

@Composable
fun DemoApp(vm: DemoViewModel, onExit: () -> Unit) {
    // Keying on focusNonce as well as page means bumping the nonce makes this read lastFocus again
    // without any page change.
    val navigationFocus = remember(vm.page, vm.focusNonce) { vm.lastFocus[vm.page] }
    // Keyed on Unit, so this loop starts once and runs until DemoApp leaves composition, which
    // cancels the coroutine.
    LaunchedEffect(Unit) {
        while (true) {
            vm.tick()
            delay(500)
        }
    }
    // A new status restarts this effect and cancels the old wait, so each message stays for the
    // full 6.5 s; a blank status starts no timer.
    LaunchedEffect(vm.status) {
        if (vm.status.isNotBlank()) {
            delay(6_500)
            vm.status = ""
        }
    }
    // Back goes to vm.back() first, and the exit prompt appears only when that returns false;
    // confirming calls confirmedExit before onExit.
    BackHandler {
        if (!vm.back()) {
            vm.confirmation = Confirmation(
                vm.tr("Salir de Start Point Player", "Exit Start Point Player"),
                vm.tr("Tu progreso se conservará.", "Your progress will be saved."),
            ) { vm.confirmedExit(); onExit() }
        }
    }
    // These locals only rename palette values for the scheme below: accent becomes primary,
    // background fills the root and overlays, panel is the surface and dialog colour, and ink is
    // the text colour on both.
    val titleFocusable = accent
    val captureFocus = background
    val colorScheme = ink
    val readableColor = panel
    val focusedBorder = ink
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = titleFocusable,
            background = captureFocus,
            onBackground = colorScheme,
            surface = readableColor,
            onSurface = focusedBorder,
        ),
    ) {
        BoxWithConstraints(
            Modifier.fillMaxSize().background(captureFocus).onPreviewKeyEvent {
                val event = it.nativeKeyEvent
                // Only a d-pad key-down on the home page sets homeTouched; returning false lets
                // every key event go on to normal focus handling.
                if (vm.page == Page.HOME && event.action == android.view.KeyEvent.ACTION_DOWN &&
                    event.keyCode in listOf(android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
                ) vm.homeTouched = true
                false
            },
        ) {
            val base = LocalDensity.current
            // Layouts are sized for a 1280 dp wide screen: 960 dp gives scale 0.75, and 400 dp
            // gives 0.3125, which is raised to the 0.4 floor; fontScale is pinned at 1.
            val scale = (maxWidth.value / 1280f).coerceAtLeast(.4f)
            CompositionLocalProvider(
                LocalDensity provides Density(base.density * scale, 1f),
                LocalDemoModel provides vm,
                LocalRequestedFocus provides navigationFocus,
                LocalLayoutDirection provides if (vm.localeTag.startsWith("ar")) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
                // A catalog update replaces every page, including the intro and the player.
                if (vm.updatingCatalogs) {
                    CatalogUpdateScreen(vm)
                } else if (vm.page == Page.INTRO) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        VideoSurface(vm, Modifier.fillMaxSize())
                        // The video surface is always composed underneath, and this opaque branded
                        // cover hides it until introStarted turns true.
                        if (!vm.introStarted) {
                            Box(Modifier.fillMaxSize().background(captureFocus), contentAlignment = Alignment.Center) {
                                Brand(Modifier, true)
                            }
                        }
                    }
                } else if (vm.page == Page.PROFILES) {
                    ProfilesScreen(vm)
                } else if (vm.page == Page.KIDS_LOCK) {
                    KidsLockedScreen(vm)
                } else if (vm.page == Page.PLAYER) {
                    PlayerScreen(vm)
                } else {
                    // Pages not named here, such as HOME or the profile pages, show the app name
                    // as their title.
                    val title = when (vm.page) {
                        Page.LIVE -> vm.tr("TV en directo", "Live TV")
                        Page.MOVIES -> vm.tr("Películas", "Movies")
                        Page.SERIES -> vm.tr("Series", "Series")
                        Page.SEARCH -> vm.tr("Buscar", "Search")
                        Page.SETTINGS -> vm.tr("Configuración", "Settings")
                        Page.LISTS -> vm.tr("Mis listas", "My sources")
                        Page.WIZARD -> vm.tr("Agregar / editar lista", "Add / edit source")
                        Page.FAVORITES -> vm.tr("Favoritos", "Favorites")
                        Page.GUIDE -> vm.tr("Guía de TV", "TV guide")
                        Page.SPORTS -> vm.tr("Deportes", "Sports")
                        Page.REMINDERS -> vm.tr("Avísame", "Reminders")
                        Page.STATS -> vm.tr("Estadísticas", "Statistics")
                        Page.COLLECTIONS -> vm.tr("Carpetas personales", "Personal folders")
                        Page.FILTER -> vm.tr("Filtrar", "Filter")
                        else -> "Start Point Player"
                    }
                    Scaffold(vm, title) {
                        when (vm.page) {
                            Page.HOME -> HomeScreen(vm)
                            Page.LIVE -> CatalogScreen(vm, MediaKind.CHANNEL)
                            Page.MOVIES -> CatalogScreen(vm, MediaKind.MOVIE)
                            Page.SERIES -> CatalogScreen(vm, MediaKind.SERIES)
                            Page.SEARCH -> SearchScreen(vm)
                            Page.SETTINGS -> SettingsScreen(vm)
                            Page.LISTS -> SourcesScreen(vm)
                            Page.WIZARD -> WizardScreen(vm)
                            Page.FAVORITES -> SearchScreen(vm, true)
                            Page.GUIDE -> GuideScreen(vm)
                            Page.SPORTS -> SportsScreen(vm)
                            Page.REMINDERS -> RemindersScreen(vm)
                            Page.STATS -> StatisticsScreen(vm)
                            Page.COLLECTIONS -> CollectionsScreen(vm)
                            Page.FILTER -> FilterScreen(vm)
                            Page.CHOICES -> SettingsValuesScreen(vm)
                            Page.PROFILE_SETTINGS -> ProfileSettingsScreen(vm)
                            Page.RESTRICTIONS -> RestrictionsScreen(vm)
                            Page.PROFILE_CREATE -> ProfileCreateScreen(vm)
                            Page.AVATARS -> AvatarPickerScreen(vm)
                            Page.PROFILE_SOURCES -> ProfileSourcesScreen(vm)
                            Page.KIDS_PLAN -> KidsPlanScreen(vm)
                            Page.CAPTIONS -> CaptionSettings(vm, vm.managedProfile)
                            Page.PROFILE_PREFERENCES -> ProfilePreferences(vm)
                            // Nothing is drawn when no title is selected; any kind other than
                            // channel or series falls through to MovieDetails.
                            Page.TITLE_DETAILS -> vm.selected?.let {
                                if (it.item.kind == MediaKind.CHANNEL) LiveDetails(vm, it, Modifier.fillMaxSize()) else {
                                    if (it.item.kind == MediaKind.SERIES) SeriesDetails(vm, it, Modifier.fillMaxSize()) else MovieDetails(vm, it, Modifier.fillMaxSize())
                                }
                            }
                            else -> Unit
                        }
                    }
                }
                // The quota warning floats at the top end over whatever screen is showing, on the
                // background colour at 78% alpha.
                vm.features.quotaWarning?.let {
                    Box(Modifier.align(Alignment.TopEnd).padding(26.dp).widthIn(max = 420.dp).background(captureFocus.copy(.78f)).padding(18.dp), contentAlignment = Alignment.TopStart) { Txt(it, 20, colorScheme, maxLines = 3) }
                }
                // Passing a null focus key keeps these dialogs from requesting the page's
                // remembered focus target.
                CompositionLocalProvider(LocalRequestedFocus provides null) { FeatureDialogs(vm) }
                CompositionLocalProvider(LocalRequestedFocus provides null) { ParentalDialogs(vm) }
                UpdateSourcesDialog(vm)
                ChoiceDialog(vm)
                NoticeDialog(vm)
                PersonDialog(vm)
                ChildContentReviewDialog(vm)
                vm.confirmation?.let { dialog ->
                    val enteredPage = vm.page
                    // remember(dialog) captures the page's saved focus once, when this dialog
                    // first appears, so focus changes made while it is open do not replace the
                    // value restored on dispose.
                    val confirmationFocus = remember(dialog) { vm.lastFocus[enteredPage] }
                    // Restore the focus remembered for the page the dialog was opened on
                    DisposableEffect(dialog) {
                        onDispose {
                            confirmationFocus?.let { vm.lastFocus[enteredPage] = it } ?: vm.lastFocus.remove(enteredPage)
                            // The nonce bump changes the key of navigationFocus, so the restored
                            // entry is requested again even though the page has not changed.
                            vm.focusNonce += 1
                        }
                    }
                    AlertDialog(
                        onDismissRequest = { vm.confirmation = null },
                        title = { Txt(dialog.title, 21, bold = true) },
                        text = { Txt(dialog.text, 15, muted, maxLines = 7) },
                        confirmButton = {
                            CompositionLocalProvider(LocalRequestedFocus provides null) {
                                // The confirmation is cleared before the action runs, so an action
                                // that opens a new confirmation keeps it.
                                ConfirmationAction(vm, "confirm-yes", vm.tr("Confirmar", "Confirm"), Glyph.CONFIRM, true) { vm.confirmation = null; dialog.action() }
                            }
                        },
                        dismissButton = {
                            ConfirmationAction(vm, "confirm-no", vm.tr("Cancelar", "Cancel"), Glyph.CANCEL) { vm.confirmation = null }
                        },
                        containerColor = readableColor,
                        modifier = Modifier.width(510.dp),
                    )
                }
                // With three or fewer sources, focus starts on "filter-all"; with more, it starts
                // on the first permitted source's entry.
                if (vm.sourcePicker) CompositionLocalProvider(LocalRequestedFocus provides if (vm.permittedSources.size <= 3) "filter-all" else "filter-${vm.permittedSources.firstOrNull()?.id}") { SourceFilterDialog(vm) }
                // Only a four-digit numeric secret that is not set to use the system keyboard gets
                // PinEditor; every other request opens EditorDialog with no focus key.
                vm.edit?.let { request ->
                    if (request.numeric && request.secret && request.limit == 4 && !request.systemKeyboard) PinEditor(vm, request)
                    else CompositionLocalProvider(LocalRequestedFocus provides null) { EditorDialog(vm, request) }
                }
                MobilePairDialog(vm)
            }
        }
    }
}
