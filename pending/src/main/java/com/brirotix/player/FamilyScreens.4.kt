package com.brirotix.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile
import kotlinx.coroutines.Job

private fun profileSettingsLanguage(vm: DemoViewModel, p: FamilyProfile, language: String) {
    vm.setManagedSetting(p.id, "language", language)
}

private fun profileSettingsRename(vm: DemoViewModel, p: FamilyProfile) = vm.changeProfileName(p.id)

private fun profileSettingsCycleAvatar(vm: DemoViewModel, p: FamilyProfile) = vm.cycleAvatar(p.id)

private fun profileSettingsOpenRestrictions(vm: DemoViewModel, p: FamilyProfile) = vm.openRestrictions(p.id)

private fun profileSettingsSetPin(vm: DemoViewModel, p: FamilyProfile) = vm.setProfilePin(p.id)

private fun profileSettingsSecurityToggleEntryPin(vm: DemoViewModel, p: FamilyProfile) = vm.toggleProfileEntryPin(p.id)

private fun profileSettingsToggleSports(vm: DemoViewModel, p: FamilyProfile) =
    vm.saveManaged(p.copy(sportsEnabled = !p.sportsEnabled))

private fun profileSettingsDelete(vm: DemoViewModel, p: FamilyProfile) = vm.deleteProfile(p.id)

@Composable
fun AvatarPickerScreen(vm: DemoViewModel) {
    // Non-admins get an empty screen.
    if (!vm.isAdmin) return
    val p = vm.editingProfile ?: return
    Txt(vm.tr("Elige un avatar", "Choose an avatar"), 26, bold = true)
    Spacer(Modifier.height(12.dp))
    // The slot is the avatar index shifted by one and clamped to the 31 slots 0..30; avatar 4
    // gives slot 5, and -1 gives slot 0.
    val initialSlot = (p.avatar + 1).coerceIn(0, 30)
    // The first visible item is the slot rounded down to a multiple of six, so slot 14 starts the
    // grid at item 12.
    val grid = rememberLazyGridState(initialSlot / 6 * 6)
    // One requester per slot; the count must stay 31 to match the clamp above.
    val targets = remember { List(31) { FocusRequester() } }
    val scope = rememberCoroutineScope()
    // Keyed on the profile id so the cursor resets when a different profile is edited.
    val cursor = remember(p.id) { mutableIntStateOf(initialSlot) }
    val move = remember { mutableStateOf<Job?>(null) }
    LaunchedEffect(p.id) {
        // Wait one frame so the grid items are laid out before requesting focus.
        withFrameNanos {}
        avatarPickerScreenFocus(scope, cursor, move, grid, targets, initialSlot)
    }
    // Cancels any pending cursor move when the picker leaves composition.
    DisposableEffect(Unit) { onDispose { move.value?.cancel() } }
    CompositionLocalProvider(LocalRequestedFocus provides null) {
        AvatarPickerGrid(cursor, scope, grid, targets, p, vm, move)
    }
}
