/*
 * Compose screens for the family-profile area: a first-run welcome and profile picker, an admin
 * settings page for one managed profile, an avatar picker, a per-profile source chooser and an
 * editor for a new-profile draft. Every screen reads its data from DemoViewModel (repo.family,
 * repo.sources, managedProfile, editingProfile, profileDraft) and turns each OK press into a
 * view-model call, so the screens keep almost no state of their own. The avatar picker is the
 * exception: it holds a cursor slot, one pending focus Job and 31 FocusRequesters, and moves D-pad
 * focus itself. The admin screens draw nothing when vm.isAdmin is false or when the profile they
 * need is null.
 */
package com.brirotix.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UiLanguages
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val avatarColors = listOf(
    Color(0xFF65D5DD),
    Color(0xFFFFD177),
    Color(0xFF8FE0AE),
    Color(0xFFC5A2FF),
    Color(0xFFFFAC8C),
    Color(0xFF89B8FF)
)

/**
 * Shows a profile's avatar image clipped to 14dp rounded corners, with the profile name as content
 * description. The 64dp size is applied after the caller's modifier, and in Compose the first size
 * in a chain wins, so a caller passing Modifier.size(120.dp) gets 120dp and the 64dp acts only as
 * the default.
 */
@Composable
fun ProfileAvatar(
    profile: FamilyProfile,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(profileAvatarResource(profile.avatar)),
        contentDescription = profile.name,
        modifier = modifier
            .size(64.dp)
            .clip(RoundedCornerShape(14.dp)),
    )
}

// Draws the first-run welcome, the profile-opening spinner and the profile picker.
@Composable
fun ProfilesScreen(vm: DemoViewModel) {
    // Read so the screen recomposes when the profile list changes.
    vm.profileRevision
    // The initial value comes from BackupData.firstInstall once, when this state is first
    // remembered; after that only the "new device" action below clears it within this composition.
    val welcome = remember { mutableStateOf(BackupData.firstInstall(vm.getApplication<Application>())) }
    if (welcome.value) {
        val context = LocalContext.current
        Column(Modifier.fillMaxSize().padding(80.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Brand(large = true)
            Txt(vm.tr("Bienvenido", "Welcome"), 30, center = true)
            Action(vm, "welcome-new", vm.tr("Configurar como nuevo dispositivo", "Set up as new device"), Modifier.width(600.dp), primary = true) {
                // The onboarded flag is written with apply(), which saves asynchronously, so
                // clearing welcome.value on the next step is what hides the welcome at once.
                context.getSharedPreferences("backup_state_v1", Context.MODE_PRIVATE)
                    .edit().putBoolean("onboarded", true).apply()
                welcome.value = false
            }
            Action(vm, "welcome-restore", vm.tr("Restaurar respaldo existente", "Restore existing backup"), Modifier.width(600.dp)) {
                // Opens BackupActivity with the "first-install" extra set to true; welcome.value
                // is left unchanged here, so this composition still shows the welcome.
                context.startActivity(Intent(context, BackupActivity::class.java).putExtra("first-install", true))
            }
        }
        // Each early return draws exactly one state; the welcome takes precedence over the opening
        // spinner, and the spinner takes precedence over the picker.
        return
    }
    // While a profile is being opened, the spinner replaces the picker, so no profile card can be
    // pressed a second time.
    if (vm.profileEntering) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Brand(large = true)
            Spacer(Modifier.height(28.dp))
            CircularProgressIndicator(color = Accent)
            Spacer(Modifier.height(20.dp))
            Txt(vm.tr("Abriendo tu perfil…", "Opening your profile…"), 24, center = true)
        }
        return
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Brand(large = true)
        Spacer(Modifier.height(20.dp))
        Txt(vm.tr("¿Quién va a ver?", "Who's watching?"), 30, center = true)
        Spacer(Modifier.height(28.dp))
        LazyRow(
            contentPadding = PaddingValues(20.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // One list snapshot feeds both the item keys and the first-card check in profileItem,
            // so both read the same order.
            val profiles = vm.repo.family.profiles.toList()
            // Keying by profile id keeps each card's identity, and so its focus, tied to its
            // profile when the list changes order or loses entries.
            itemsIndexed(profiles, key = { _, p: FamilyProfile -> p.id }) { _, profile ->
                profileItem(profiles, vm, profile)
            }
        }
        Txt(vm.tr("Flechas para elegir · OK para entrar", "Arrows to choose · OK to enter"), 15, Muted)
        // The status text appears only when it is not blank and is capped at three lines within
        // 850dp.
        if (vm.status.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Txt(vm.status, 16, color = Accent, modifier = Modifier.widthIn(max = 850.dp), maxLines = 3)
        }
    }
}

// A profile card of the picker: avatar and name. OK enters the profile.
@Composable
private fun profileItem(profiles: List<FamilyProfile>, vm: DemoViewModel, profile: FamilyProfile) {
    // Only the first profile of the list asks for initial focus. The focus id "profile-<id>" is
    // unique for each profile, and OK passes only the id to chooseProfile.
    TvBox(vm, "profile-${profile.id}", Modifier.width(170.dp).height(150.dp), initialFocus = profiles.firstOrNull()?.id == profile.id, onClick = { vm.chooseProfile(profile.id) }) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ProfileAvatar(profile)
            Txt(profile.name, 18, bold = true, maxLines = 1, center = true)
        }
    }
}

/**
 * Admin page for the profile in vm.managedProfile: a left list to switch the managed profile or
 * add one, a centre list of that profile's options, and a fixed info panel. It draws nothing when
 * managedProfile does not resolve. The options for allowed sources, categories and deletion appear
 * only for non-admin profiles, and sports, schedule, captions, preview and hidden-content options
 * appear only for child profiles.
 */
@Composable
fun ProfileSettingsScreen(vm: DemoViewModel) { if(!vm.isAdmin) return; vm.profileRevision; val p=vm.repo.family.get(vm.managedProfile)?:return
    Row(Modifier.fillMaxSize(), horizontalArrangement=Arrangement.spacedBy(20.dp), verticalAlignment=Alignment.Top){
        // The two add buttons differ only in the flag given to createProfile: false for a family
        // profile and true for a kids profile.
        LazyColumn(Modifier.width(245.dp).fillMaxHeight(), verticalArrangement=Arrangement.spacedBy(6.dp)){val profiles=vm.repo.family.profiles.toList(); items(profiles, key={it.id}){ profileListItem(profiles, vm, p, it) }; item{Action(vm,"add-adult-profile",vm.tr("+ Perfil familiar","+ Family profile"),Modifier.fillMaxWidth().height(42.dp),size=14,onClick={vm.createProfile(false)})}; item{Action(vm,"add-child-profile",vm.tr("+ Perfil infantil","+ Kids profile"),Modifier.fillMaxWidth().height(42.dp),size=14,onClick={vm.createProfile(true)})}}
        LazyColumn(Modifier.weight(1f), verticalArrangement=Arrangement.spacedBy(12.dp)){
            item{Row(horizontalArrangement=Arrangement.spacedBy(20.dp), verticalAlignment=Alignment.CenterVertically){ProfileAvatar(p);Txt(p.name,28,bold=true)}}
            // The current value is the stored "language" setting of this profile, with vm.language
            // as the fallback when none is stored; a choice is written back under the same key by
            // profileSettingsLanguage.
            item{SettingsChoice(vm, "managed-setting-language", vm.tr("Idioma del perfil","Profile language"), UiLanguages.names, vm.repo.profileSetting(p.id,"language",vm.language), Modifier.fillMaxWidth(), display = { settingLabel(vm,it) }) { profileSettingsLanguage(vm,p,it) }}
            item{Action(vm,"profile-name",vm.tr("Cambiar nombre","Change name"),Modifier.fillMaxWidth(),onClick={profileSettingsRename(vm,p)})}
            item{Action(vm,"profile-avatar",vm.tr("Cambiar avatar","Change avatar"),Modifier.fillMaxWidth(),onClick={profileSettingsCycleAvatar(vm,p)})}
            // The subtitle lists the names of the sources that ProfileRules.sourceAllowed accepts
            // for this profile, joined with joinToString's default ", " separator.
            if(!p.admin){item{Action(vm,"profile-sources",vm.tr("Listas permitidas","Allowed sources"),Modifier.fillMaxWidth(),subtitle=vm.repo.sources.filter{ProfileRules.sourceAllowed(it.id,p)}.joinToString{it.name},onClick={vm.openProfileSources()})}; item{Action(vm,"profile-categories",vm.tr("Categorías y títulos permitidos","Allowed categories and titles"),Modifier.fillMaxWidth(),onClick={profileSettingsOpenRestrictions(vm,p)})}}
            // The remembered focus id for PROFILE_PREFERENCES is overwritten with
            // "managed-section-General" before navigating there; the draft editor does the same.
            item{Action(vm,"profile-preferences",vm.tr("Configuración de este perfil","Settings for this profile"),Modifier.fillMaxWidth(),onClick={vm.lastFocus[Page.PROFILE_PREFERENCES]="managed-section-General";vm.navigate(Page.PROFILE_PREFERENCES)})}
            // The label switches between change and create depending on whether the family already
            // holds a PIN for this profile id.
            item{Action(vm,"profile-pin",vm.tr(if(vm.repo.family.hasPin(p.id))"Cambiar PIN" else "Crear PIN opcional",if(vm.repo.family.hasPin(p.id))"Change PIN" else "Create optional PIN"),Modifier.fillMaxWidth(),onClick={profileSettingsSetPin(vm,p)})}
            // The label shows the entry-PIN state read from p as it stood when this page was
            // composed.
            item{Action(vm,"profile-entry-pin",vm.tr("PIN para entrar: ","Entry PIN: ")+vm.tr(if(p.entryPinEnabled)"Activado" else "Desactivado",if(p.entryPinEnabled)"On" else "Off"),Modifier.fillMaxWidth(),onClick={profileSettingsSecurityToggleEntryPin(vm,p)})}
            if(p.child){item{Action(vm,"profile-sports",vm.tr("Mostrar Deportes","Show Sports"),Modifier.fillMaxWidth(),subtitle=vm.tr(if(p.sportsEnabled)"Activado" else "Desactivado",if(p.sportsEnabled)"On" else "Off"),onClick={profileSettingsToggleSports(vm,p)})}
                item{Action(vm,"profile-schedule",vm.tr("Horarios y máximo diario","Schedule and daily maximum"),Modifier.fillMaxWidth(),onClick={vm.navigate(Page.KIDS_PLAN)})}
                item{Action(vm,"profile-captions",vm.tr("Personalizar subtítulos","Customize subtitles"),Modifier.fillMaxWidth(),onClick={vm.navigate(Page.CAPTIONS)})}
                // One preview toggle is shown for each MediaKind entry, in enum order.
                items(MediaKind.entries){ mediaKindItem(MediaKind.entries, vm, p, it) }
                item { Txt(vm.tr("El contenido identificado como adulto siempre está oculto. También puedes ocultar categorías o títulos específicos.","Content identified as adult is always hidden. You can also hide specific categories or titles."),17,muted,maxLines=4) }
                item{Action(vm,"profile-blocks",vm.tr("Elegir contenido oculto","Choose hidden content"),Modifier.fillMaxWidth(),onClick={profileSettingsOpenRestrictions(vm,p)})}
                item { Txt(vm.tr("La identificación de adultos depende de los datos del proveedor. Revisa las categorías y los títulos disponibles para este perfil.","Adult identification depends on provider data. Review the categories and titles available to this profile."),15,muted,maxLines=4) }}
            // Deletion is offered only for non-admin profiles, so the admin profile cannot be
            // removed from this page.
            if(!p.admin) item{Action(vm,"profile-delete",vm.tr("Eliminar perfil","Delete profile"),Modifier.fillMaxWidth(),onClick={profileSettingsDelete(vm,p)})}
        }
        Column(Modifier.width(255.dp).background(panel, RoundedCornerShape(12.dp)).padding(18.dp), verticalArrangement=Arrangement.spacedBy(15.dp), horizontalAlignment=Alignment.Start){Txt(vm.tr("En familia","For the family"),23,bold=true);Txt(vm.tr("Las listas se comparten. Cada persona conserva sus favoritos, progreso, historial y preferencias.","Sources are shared. Everyone keeps their own favorites, progress, history and preferences."),17,muted,maxLines=8);Txt(vm.tr("Principal administra cuentas y perfiles. El PIN administrativo es independiente del PIN para entrar.","Principal manages accounts and profiles. Administrative PIN is independent from entry PIN."),15,accent,maxLines=6)}
    }
}

// A profile of the family list; OK manages it, and the one being managed is marked.
@Composable
private fun profileListItem(profiles: List<FamilyProfile>, vm: DemoViewModel, managed: FamilyProfile, profile: FamilyProfile) {
    // The fifth argument marks the row of the profile being managed; OK only changes
    // vm.managedProfile, and the centre column follows on the next composition.
    Action(vm, "managed-profile-${profile.id}", profile.name, Modifier.fillMaxWidth(), profile.id == managed.id) { vm.managedProfile = profile.id }
}

// Whether this child profile's home previews one media kind; OK turns it on or off.
@Composable
private fun mediaKindItem(kinds: List<MediaKind>, vm: DemoViewModel, p: FamilyProfile, kind: MediaKind) {
    // With nothing stored, CHANNEL defaults to on and every other kind defaults to off. The stored
    // value is compared with the literal "Activado" whatever the UI language, so for any kind
    // other than CHANNEL with no saved value, the default "Desactivado" gives on = false and the
    // subtitle Off.
    val on = vm.repo.profileSetting(p.id, "preview-$kind", if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado") == "Activado"
    // The toggle passes only the kind, so the view model applies it to the profile it is managing,
    // not to p.id.
    Action(vm, "profile-preview-$kind", vm.tr("Vista en Inicio: ", "Home preview: ") + vm.label(kind), Modifier.fillMaxWidth(), subtitle = vm.tr(if (on) "Activado" else "Desactivado", if (on) "On" else "Off")) { vm.toggleManagedPreview(kind) }
}

/**
 * Writes under the "language" key, the same key the language choice reads from.
 */
private fun profileSettingsLanguage(vm: DemoViewModel, p: FamilyProfile, language: String) {
    vm.setManagedSetting(p.id, "language", language)
}

private fun profileSettingsRename(vm: DemoViewModel, p: FamilyProfile) = vm.changeProfileName(p.id)

private fun profileSettingsCycleAvatar(vm: DemoViewModel, p: FamilyProfile) = vm.cycleAvatar(p.id)

private fun profileSettingsOpenRestrictions(vm: DemoViewModel, p: FamilyProfile) = vm.openRestrictions(p.id)

private fun profileSettingsSetPin(vm: DemoViewModel, p: FamilyProfile) = vm.setProfilePin(p.id)

private fun profileSettingsSecurityToggleEntryPin(vm: DemoViewModel, p: FamilyProfile) = vm.toggleProfileEntryPin(p.id)

/**
 * Saves a copy of p with sportsEnabled inverted; every other field is taken from p as it was
 * composed.
 */
private fun profileSettingsToggleSports(vm: DemoViewModel, p: FamilyProfile) =
    vm.saveManaged(p.copy(sportsEnabled = !p.sportsEnabled))

private fun profileSettingsDelete(vm: DemoViewModel, p: FamilyProfile) = vm.deleteProfile(p.id)

/**
 * Avatar grid for vm.editingProfile, with 31 slots in rows of six. Slot 0 is the generic avatar
 * (index -1), and slot s shows avatar s - 1. For example, avatar 13 maps to slot 14, and the grid
 * starts at item 12, the first slot of that row (14 / 6 * 6). Focus moves are handled by the
 * screen: key presses and focus changes update the cursor, and focusAvatarItem scrolls the grid
 * and requests focus.
 */
@Composable
fun AvatarPickerScreen(vm: DemoViewModel) {
    if (!vm.isAdmin) return
    val p = vm.editingProfile ?: return
    Txt(vm.tr("Elige un avatar", "Choose an avatar"), 26, bold = true)
    Spacer(Modifier.height(12.dp))
    // The clamp keeps any stored avatar inside the 31 slots: avatar 40 gives 41, which becomes
    // slot 30, and any value below -1 becomes slot 0.
    val initialSlot = (p.avatar + 1).coerceIn(0, 30)
    val grid = rememberLazyGridState(initialSlot / 6 * 6)
    // Requester i belongs to slot i; the list is created once and has the same size as the grid.
    val targets = remember { List(31) { FocusRequester() } }
    val scope = rememberCoroutineScope()
    // Keying on p.id resets the cursor to the new profile's slot when a different profile is
    // edited.
    val cursor = remember(p.id) { mutableIntStateOf(initialSlot) }
    // Holds the focus coroutine in flight, so that a newer move or leaving the screen can cancel
    // it.
    val move = remember { mutableStateOf<Job?>(null) }
    LaunchedEffect(p.id) {
        // Wait one frame so the grid items are laid out before requesting focus.
        withFrameNanos {}
        focusAvatarItem(scope, cursor, move, grid, targets, initialSlot)
    }
    // Cancels a pending scroll or focus when the screen leaves, so it does not run against a
    // disposed grid.
    DisposableEffect(Unit) { onDispose { move.value?.cancel() } }
    // Inside the grid, LocalRequestedFocus is provided as null; this screen places focus itself
    // through the targets requesters.
    CompositionLocalProvider(LocalRequestedFocus provides null) {
        avatarPickerGrid(cursor, scope, grid, targets, p, vm, move)
    }
}

/**
 * Moves the cursor to target and focuses that slot. Any earlier pending move is cancelled first,
 * so only the latest key press lands. If the target cell is not among the visible items, the grid
 * jumps to the start of its row, and focus is requested one frame later. A FocusRequester whose
 * cell is not composed is not attached and cannot take focus, so the scroll has to come before the
 * request.
 */
private fun focusAvatarItem(
    scope: kotlinx.coroutines.CoroutineScope,
    cursor: MutableIntState,
    move: MutableState<Job?>,
    grid: LazyGridState,
    targets: List<FocusRequester>,
    target: Int
) {
    cursor.intValue = target // remember the target slot before focusing
    move.value?.cancel()
    // The cursor is already set before this coroutine runs, so a quick second key press works out
    // its move from the new slot even before focus arrives.
    move.value = scope.launch {
        // if the avatar's cell isn't laid out, scroll its row into view
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == target
            }) grid.scrollToItem(target / 6 * 6) // snap to its row start
        withFrameNanos { } // wait one frame
        targets[target].requestFocus() // focus lands on the matching avatar
    }
}

// D-pad moves between the 31 avatar slots, six to a row; a move past an edge is left to the
// default focus search.
private fun avatarPickerScreenKeyHandler(
    cursor: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    move: MutableState<Job?>,
    grid: LazyGridState,
    targets: List<FocusRequester>,
): (androidx.compose.ui.input.key.KeyEvent) -> Boolean = { event ->
    val key = event.nativeKeyEvent
    val slot = cursor.intValue
    val target = when (key.keyCode) {
        // Left stops at the first column: slot 12 gives 12 % 6 = 0, so the target is -1 and the
        // key is not consumed.
        KeyEvent.KEYCODE_DPAD_LEFT -> if (slot % 6 > 0) slot - 1 else -1
        // Right stops at the last column or at slot 30, the last slot, which sits alone in its
        // row: slot 29 gives 29 % 6 = 5, and slot 30 fails slot < 30, so both give -1.
        KeyEvent.KEYCODE_DPAD_RIGHT -> if (slot % 6 < 5 && slot < 30) slot + 1 else -1
        // Up returns slot - 6 unchecked; from the top row it goes below 0, for example slot 3
        // gives -3, which the range test below rejects.
        KeyEvent.KEYCODE_DPAD_UP -> slot - 6
        // Down is allowed only when the slot one row below exists: slot 24 goes to 30, while slot
        // 25 would be 31 and gives -1.
        KeyEvent.KEYCODE_DPAD_DOWN -> if (slot + 6 <= 30) slot + 6 else -1
        else -> -1
    }
    if (target in 0..30) {
        // Both key down and key up are consumed for an in-range target, but only ACTION_DOWN
        // moves, so the default focus search never acts on the same press.
        if (key.action == KeyEvent.ACTION_DOWN) focusAvatarItem(scope, cursor, move, grid, targets, target)
        true
    } else false
}

/**
 * Six-column grid of the 31 slots. The key handler is attached with onPreviewKeyEvent, so it sees
 * D-pad keys before the focused cell does, and it is remembered so that the same handler instance
 * is reused across recompositions.
 */
@Composable
private fun avatarPickerGrid(
cursor: MutableIntState,
scope: kotlinx.coroutines.CoroutineScope,
grid: LazyGridState,
targets: List<FocusRequester>,
profile: FamilyProfile,
viewModel: DemoViewModel,
move: MutableState<Job?>,
) {
    // 31 avatar cells, 6 per row, keyed by index.
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        state = grid,
        modifier =
            Modifier.onPreviewKeyEvent(
                remember(cursor, scope, grid, targets) {
                    avatarPickerScreenKeyHandler(cursor = cursor, scope = scope, move = move, grid = grid, targets = targets)
                }
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are keyed by their slot index, which matches both the targets index and the cursor
        // value.
        items(31, key = { it }) { index ->
            avatarPickerSlot(
                targets = targets,
                p = profile,
                vm = viewModel,
                cursor = cursor,
                slot = index,
            )
        }
    }
}

/**
 * One cell of the avatar grid. Its focus id is "avatar-<index>", which for the generic slot gives
 * "avatar--1". Gaining focus by any means writes the slot back into the cursor, so the key handler
 * always starts from the focused cell. The cell is marked selected when it holds the profile's
 * current avatar. Slot 5, for example, is avatar 4 and is labelled "5".
 */
@Composable
private fun LazyGridItemScope.avatarPickerSlot(
    targets: List<FocusRequester>,
    p: FamilyProfile,
    vm: DemoViewModel,
    cursor: MutableIntState,
    slot: Int
) {
    // Slot 0 is the generic avatar (index -1); the rest map to avatar indexes 0..n.
    val avatarIndex = slot - 1
    val selected = p.avatar == avatarIndex

    TvBox(
        vm = vm,
        id = "avatar-$avatarIndex",
        modifier = Modifier.height(136.dp),
        selected = selected,
        onFocused = { cursor.intValue = slot },
        onClick = { vm.chooseAvatar(avatarIndex) },
        focusRequester = targets[slot]
    ) {
        Column(Modifier.fillMaxSize().padding(9.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(profileAvatarResource(avatarIndex)),
                contentDescription = if (avatarIndex < 0) vm.tr("Genérico", "Generic") else "${vm.tr("Avatar", "Avatar")} ${avatarIndex + 1}",
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp))
            )
            Txt(if (avatarIndex < 0) vm.tr("Genérico", "Generic") else "${avatarIndex + 1}", 13)
        }
    }
}

/**
 * Lets an admin choose which shared sources a non-admin editing profile may see. Every row toggles
 * one source, and "Done" returns with vm.back().
 */
@Composable
fun ProfileSourcesScreen(vm: DemoViewModel) {
    if (!vm.isAdmin) return
    // Only non-admin profiles get a source selection.
    val p = vm.editingProfile ?: return
    if (p.admin) return
    // Read the revision so this screen recomposes when the profile changes.
    vm.profileRevision
    Txt(vm.tr("Listas que puede ver ", "Sources available to ") + p.name, 25, bold = true)
    Spacer(Modifier.height(16.dp))
    val done = vm.tr("Listo", "Done")
    Action(
        vm,
        "profile-sources-done",
        done,
        onClick = { vm.back() }
    )
    Spacer(Modifier.height(10.dp))
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are keyed by source id, so a row keeps its focus when the source list changes.
        itemsIndexed(vm.repo.sources.toList(), key = { _, src -> src.id }) { _, source ->
            ProfileSourceRow(source, p, vm)
        }
        // Only when there are no sources at all is the hint shown in place of rows.
        if (vm.repo.sources.isEmpty()) {
            item {
                Txt(vm.tr("Principal debe agregar una lista antes de asignarla.", "Principal must add a source before assigning it."), 20, muted)
            }
        }
    }
}

// A source this profile may see or not; OK adds or removes it.
@Composable
private fun ProfileSourceRow(source: DemoSource, p: FamilyProfile, vm: DemoViewModel) {
    // The mark and the selected flag both come from ProfileRules.sourceAllowed for the profile
    // passed in. The toggle passes only the source id, so the view model decides which profile it
    // changes; the same row serves both ProfileSourcesScreen and the draft editor.
    val allowed = ProfileRules.sourceAllowed(source.id, p)
    Action(vm, "profile-list-${source.id}", (if (allowed) "\u2713 " else "\u25cb ") + source.name, Modifier.fillMaxWidth(), allowed) { vm.toggleProfileSource(source.id) }
}

// Editor del borrador de perfil; solo visible para administradores.
@Composable
fun ProfileCreateScreen(vm: DemoViewModel) {
    if (!vm.isAdmin) return
    val draft = vm.profileDraft ?: return
    // Se lee la revisión para recomponer cuando cambie el borrador.
    @Suppress("UNUSED_EXPRESSION") vm.profileRevision

    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(30.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(250.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's 120dp comes before ProfileAvatar's own 64dp, and the first size wins,
            // so the draft avatar is drawn at 120dp.
            ProfileAvatar(draft, Modifier.size(120.dp))
            // A blank draft name shows the "New profile" placeholder instead of an empty title.
            Txt(draft.name.ifBlank { vm.tr("Nuevo perfil", "New profile") }, 28, bold = true); Txt(vm.tr(if (draft.child) "Perfil infantil" else "Perfil familiar", if (draft.child) "Kids profile" else "Family profile"), 20, accent)
            Action(vm, "draft-avatar", vm.tr("Elegir avatar", "Choose avatar"), Modifier.fillMaxWidth()) { vm.openAvatars() }
        }

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // Input is limited to 30 characters, counted before trimming; the trimmed text is
                // saved through saveManaged.
                InputButton(
                    vm,
                    "draft-name",
                    vm.tr("Nombre del perfil", "Profile name"),
                    draft.name,
                    maxLength = 30,
                ) { saveTrimmedProfileName(vm, draft, it) }
            }
            item { Txt(vm.tr("Selecciona una o varias listas", "Select one or more sources"), 25, bold = true) }

            val activeSources = vm.repo.sources.toList()
            itemsIndexed(activeSources, key = { _, source -> source.id }) { index, source ->
                sourceItem(activeSources, index, draft, vm)
            }

            if (draft.child) item { Txt(vm.tr("Selección automática: revisa el contenido antes de permitirlo", "Automatic selection: review the content before allowing it"), 16, muted, maxLines = 3) }
            item {
                Action(
                    vm,
                    "draft-categories",
                    vm.tr("Revisar categorías y títulos", "Review categories and titles"),
                    Modifier.fillMaxWidth(),
                ) {
                    // A null list and an empty list are treated alike: either one only sets the
                    // status message and opening restrictions is skipped.
                    if (draft.allowedSources.isNullOrEmpty()) {
                        vm.status = vm.tr("Selecciona primero las listas.", "Select sources first.")
                    } else {
                        vm.openRestrictions(draft.id)
                    }
                }
            }
            // Switch de "Mostrar Deportes" solo para perfiles infantiles.
            if (draft.child) {
                item {
                    Action(
                        vm,
                        "draft-sports",
                        vm.tr("Mostrar Deportes", "Show Sports"),
                        Modifier.fillMaxWidth(),
                        subtitle = if (draft.sportsEnabled) vm.tr("Activado", "On") else vm.tr("Desactivado", "Off"),
                    ) { toggleProfileSports(vm, draft) }
                }
            }
            item { Action(vm, "draft-settings", vm.tr("Configuración de este perfil", "Settings for this profile"), Modifier.fillMaxWidth()) { vm.lastFocus[Page.PROFILE_PREFERENCES] = "managed-section-General"; vm.navigate(Page.PROFILE_PREFERENCES) } }
            // El PIN solo se ofrece en perfiles no infantiles y es opcional.
            if (!draft.child) item {
                Action(
                    vm,
                    "draft-pin",
                    vm.tr(if (vm.hasDraftPin()) "Cambiar PIN del perfil" else "Crear PIN del perfil · opcional",
                          if (vm.hasDraftPin()) "Change profile PIN" else "Create profile PIN · optional"),
                    Modifier.fillMaxWidth(),
                    subtitle = vm.tr("4 dígitos. Se pedirá al entrar a este perfil.",
                          "4 digits. Required when entering this profile."),
                ) {
                    vm.setDraftPin()
                }
            }
            // Only this action passes the draft to saveProfileDraft; the earlier actions change
            // the draft or navigate.
            item { Action(vm, "draft-save", vm.tr("Crear perfil", "Create profile"), Modifier.fillMaxWidth()) { vm.saveProfileDraft() } }
        }
    }
}

// A source of the new profile's list.
@Composable
private fun sourceItem(sources: List<DemoSource>, index: Int, draft: FamilyProfile, vm: DemoViewModel) {
    // The index comes from itemsIndexed over the same list, so it is always in range for this
    // snapshot.
    ProfileSourceRow(sources[index], draft, vm)
}

// Small save handlers for the family profile screens.

private fun saveTrimmedProfileName(vm: DemoViewModel, profile: FamilyProfile, text: String) {
    // Surrounding spaces are dropped before saving, so an input of "  Kids  " is stored as "Kids",
    // and a name of only spaces becomes empty.
    vm.saveManaged(profile.copy(name = text.trim()))
}

/**
 * The inverted flag is saved on a copy of the draft through the same saveManaged path as the name.
 */
private fun toggleProfileSports(vm: DemoViewModel, profile: FamilyProfile) {
    vm.saveManaged(profile.copy(sportsEnabled = !profile.sportsEnabled))
}
