package com.brirotix.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile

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
    // The generic slot is selected only when the profile's avatar is -1. Slot 3 maps to avatar
    // index 2, labelled "3".
    val selected = p.avatar == avatarIndex

    TvBox(
        vm = vm,
        id = "avatar-$avatarIndex",
        modifier = Modifier.height(136.dp),
        selected = selected,
        onFocus = { cursor.intValue = slot },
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

@Composable
fun ProfileSourcesScreen(vm: DemoViewModel) {
    // Non-admin users get an empty screen, and nothing else here runs for them.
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
        // Rows are keyed by source id, so two sources sharing an id would make the lazy list
        // throw. toList() iterates a copy taken at composition.
        itemsIndexed(vm.repo.sources.toList(), key = { _, src -> src.id }) { _, source ->
            ProfileSourceRow(source, p, vm)
        }
        // With no sources, this hint is the only item in the list.
        if (vm.repo.sources.isEmpty()) {
            item {
                Txt(vm.tr("Principal debe agregar una lista antes de asignarla.", "Principal must add a source before assigning it."), 20, muted)
            }
        }
    }
}
