package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Editor del borrador de perfil; solo visible para administradores.
@Composable
fun ProfileCreateScreen(vm: DemoViewModel) {
    if (!vm.isAdmin) return
    // Without a draft, nothing is drawn, and non-admins return even earlier.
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
            ProfileAvatar(draft, Modifier.size(120.dp))
            // A blank name only shows a placeholder label. The draft name itself stays blank.
            Txt(draft.name.ifBlank { vm.tr("Nuevo perfil", "New profile") }, 28, bold = true); Txt(vm.tr(if (draft.child) "Perfil infantil" else "Perfil familiar", if (draft.child) "Kids profile" else "Family profile"), 20, accent)
            Action(vm, "draft-avatar", vm.tr("Elegir avatar", "Choose avatar"), Modifier.fillMaxWidth()) { vm.openAvatars() }
        }

        // The column takes the remaining width after the 250dp side column and the 30dp gap.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                InputButton(
                    vm,
                    "draft-name",
                    vm.tr("Nombre del perfil", "Profile name"),
                    draft.name,
                    maxChars = 30,
                ) { vm.setDraftName(it) }
            }
            item { Txt(vm.tr("Selecciona una o varias listas", "Select one or more sources"), 25, bold = true) }

            // This is a snapshot, so the list handed to sourceItem always matches the indices
            // being iterated in this composition.
            val activeSources = vm.repo.sources.toList()
            // Keys must be unique source ids, because Compose rejects duplicate keys. Keying by id
            // keeps each row's state and focus attached to its source when the list changes.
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
                    // Null and empty are treated alike: restrictions can only be opened once at
                    // least one source is chosen.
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
                        badge = if (draft.sportsEnabled) vm.tr("Activado", "On") else vm.tr("Desactivado", "Off"),
                    ) { vm.setDraftSportsEnabled(!draft.sportsEnabled) }
                }
            }
            // The focus target is stored before navigating, so the preferences page opens on the
            // General section.
            item { Action(vm, "draft-settings", vm.tr("Configuración de este perfil", "Settings for this profile"), Modifier.fillMaxWidth()) { vm.lastFocus[Page.PROFILE_PREFERENCES] = "managed-section-General"; vm.navigate(Page.PROFILE_PREFERENCES) } }
            // El PIN solo se ofrece en perfiles no infantiles y es opcional.
            if (!draft.child) item {
                Action(
                    vm,
                    "draft-pin",
                    vm.tr(if (vm.hasDraftPin()) "Cambiar PIN del perfil" else "Crear PIN del perfil · opcional",
                          if (vm.hasDraftPin()) "Change profile PIN" else "Create profile PIN · optional"),
                    Modifier.fillMaxWidth(),
                    badge = vm.tr("4 dígitos. Se pedirá al entrar a este perfil.",
                          "4 digits. Required when entering this profile."),
                ) {
                    vm.setDraftPin()
                }
            }
            item { Action(vm, "draft-save", vm.tr("Crear perfil", "Create profile"), Modifier.fillMaxWidth()) { vm.saveProfileDraft() } }
        }
    }
}
