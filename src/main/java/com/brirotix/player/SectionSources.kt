/*
 * Chooses and persists, per page section, which visible source supplies its data, and offers the
 * controls that change that choice and pick sources for an update. sectionSource resolves the
 * active source from a pending reminder, the saved "section-source-<section>" setting or a
 * fallback. SectionSourceAction shows the result and writes a fallback back as the setting. Its
 * picker calls setSectionSource, which resets the section's position and reloads saved guides.
 * UpdateSourcesDialog edits the updateSelection set until the user confirms or cancels.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * Returns null only when there are no visible sources.
 */
internal fun DemoViewModel.sectionSource(section: Page): String? {
    // Read so the result is recomputed when sources or state change
    sourceRevision; stateRevision
    // A pending reminder overrides the saved setting only if its event kind matches the section:
    // events whose id starts with "guide-" apply to GUIDE and all others to the other sections.
    val all = visibleSources
    // A pending reminder for this section selects the source of its channel
    val pendingId = features.pendingNotification
        ?.let { id -> features.store.reminders(profile.id).firstOrNull { it.id == id } }
        ?.takeIf { (section == Page.GUIDE) == it.event.startsWith("guide-") }
        ?.channel?.item?.sourceId?.takeIf { id -> all.any { it.id == id } }
    val configured = pendingId ?: setting("section-source-$section", "")
    if (visibleSources.any { it.id == configured }) return all.firstOrNull { it.id == configured }?.id
    // Reached when the configured id is not visible. GUIDE takes the first source whose cached
    // guide has a programme that has not ended, where a missing stop counts as start plus 1800
    // seconds (30 minutes). A programme starting 10:00 with no stop therefore stays current until
    // 10:30. Other sections take the first source. If no guide is current, the first source is
    // used.
    val effective = all.firstOrNull { it.id == configured }?.id ?: return all.firstOrNull {
        section != Page.GUIDE ||
            (repo.remote.cache.guides[it.id].orEmpty()).any { p -> (p.stop ?: p.start.plusSeconds(1800)) > Instant.now() }
    }?.id ?: all.firstOrNull()?.id
    return effective
}

internal fun DemoViewModel.setSectionSource(section: Page, id: String) {
    // Ids that are not among the visible sources are ignored, so nothing is saved.
    if (visibleSources.none { it.id == id }) return
    setSetting("section-source-$section", id)
    // The guide's channel, time and focus refer to the old source's data, so they are cleared and
    // focus goes to "guide-now". Other sections drop the selected event and refresh sports.
    if (section == Page.GUIDE) { guidePosition.channel = null; guidePosition.time = null; lastFocus[page] = "guide-now" } else {
        features.selectedEvent = null; features.refreshSports()
    }
    loadSavedGuides()
    // Incrementing the nonce signals that focus should be requested again after the change.
    focusNonce++
}

@Composable
internal fun SectionSourceAction(vm: DemoViewModel, section: Page) {
    val current = vm.sectionSource(section)
    // Saves a fallback choice as the setting when none is stored, so the section keeps that
    // source. This runs again when the result or the profile changes.
    LaunchedEffect(current, vm.profile.id) {
        if (current != null && vm.setting("section-source-$section", "").isBlank()) vm.setSetting(
            "section-source-$section",
            current
        )
    }
    val fixedSetting = vm.setting("section-source-$section", "")
    val fixed = vm.visibleSources.firstOrNull { it.id == fixedSetting }?.name
    // When the current id resolves to no visible source, the label shows the saved source's name,
    // if any, followed by "No data".
    val active = vm.visibleSources.firstOrNull { it.id == current }?.name ?: buildString {
        fixed?.let {
            append(it); append(" · ")
        }; append(vm.tr("Sin datos", "No data"))
    }
    // In the picker, a guide source with no current programme gets a suffix. If its guide is not
    // ready yet, the suffix is "Saved guide" when a saved guide exists, otherwise "No data". If
    // its guide is ready, the suffix is "No current guide".
    Action(vm, "section-source-$section", "$active ▾", subtitle = vm.tr("Cambiar lista", "Change source")) {
        vm.choicePicker = ChoiceRequest(
            id = "section-source-$section", title = vm.tr("Selecciona una lista", "Select one source"),
            values = vm.visibleSources.map { it.id }, current = current.orEmpty(),
            display = { id ->
                val name = vm.visibleSources.firstOrNull { src -> src.id == id }?.name ?: ""
                name + if (section == Page.GUIDE && (vm.repo.remote.cache.guides[id].orEmpty()
                        .none { p -> (p.stop ?: p.start.plusSeconds(1800)) > Instant.now() })
                ) vm.tr(
                    if (id !in vm.repo.remote.cache.guideReady) if (vm.repo.remote.cache.hasSavedGuide(id)) " · Guía guardada" else " · Sin datos" else " · Sin guía vigente",
                    if (id !in vm.repo.remote.cache.guideReady) if (vm.repo.remote.cache.hasSavedGuide(id)) " · Saved guide" else " · No data" else " · No current guide",
                ) else ""
            }, apply = { vm.setSectionSource(section, it) },
            page = vm.page,
            available = { true },
        )
    }
}

/**
 * Any missing link (source, selected channel, index entry, provider from that source, or programme
 * starting exactly at the selected time) ends the call silently. Only a programme that has not
 * started yet leads to a reminder prompt.
 */
internal fun DemoViewModel.remindGuideSelection() {
    val sourceId = sectionSource(Page.GUIDE) ?: return
    val channel = guidePosition.channel ?: return
    val entry = index.byId[channel] ?: return
    val provider = providers(entry).firstOrNull { it.item.sourceId == sourceId } ?: return
    val program = repo.remote.cache.programmes(provider).firstOrNull { it.start == guidePosition.time } ?: return
    if (program.start > Instant.now()) features.askReminder(guideEvent(provider, program), provider)
    else status = tr("Elige un programa futuro para crear un aviso.", "Choose an upcoming programme to set a reminder.")
}

@Composable
internal fun UpdateSourcesDialog(vm: DemoViewModel) {
    val selected = vm.updateSelection ?: return
    val page = vm.page
    // The page's focus target is captured on first composition and restored when the dialog
    // leaves, so toggling items inside it does not lose the page's focus.
    val previous = remember { vm.lastFocus[page] }
    DisposableEffect(Unit) { onDispose { previous?.let { vm.lastFocus[page] = it } } }
    // Clearing the requested focus keeps page-level focus requests from reaching the dialog's
    // items.
    CompositionLocalProvider(LocalRequestedFocus provides null) {
        AlertDialog(
            onDismissRequest = { vm.updateSelection = null }, containerColor = panel,
            title = { Txt(vm.tr("¿Qué listas deseas actualizar?", "Which sources should be updated?"), size = 23, bold = true) },
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        Txt(
                            vm.tr(
                                "Se actualizarán solo las listas marcadas, incluida su guía EPG.",
                                "Only checked sources and their EPG guides will be updated."
                            ), color = muted, maxLines = 3, size = 16
                        )
                    }
                    if (selected.isEmpty()) item {
                        Txt(
                            vm.tr(
                                "Marca al menos una lista o pulsa Cancelar.",
                                "Check at least one source or select Cancel."
                            ), color = accent, size = 16
                        )
                    }; itemsIndexed(
                    vm.permittedSources,
                    key = { _, source -> source.id }) { index, source ->
                    Action(
                        vm,
                        "update-source-$index",
                        "${if (source.id in selected) "☑" else "☐"} ${source.name}"
                    ) {
                        // Each tap toggles the source in or out of the set. Confirming with an
                        // empty set does nothing, and the dialog prompts the user to check a
                        // source.
                        vm.updateSelection =
                            if (source.id in selected) selected - source.id else selected + source.id
                    }
                }
                }
            },
            confirmButton = {
                Action(
                    vm,
                    "update-selected",
                    vm.tr("Actualizar marcadas", "Update checked")
                ) { if (selected.isNotEmpty()) vm.confirmUpdate() }
            },
            dismissButton = {
                Action(
                    vm,
                    "update-cancel",
                    vm.tr("Cancelar", "Cancel")
                ) { vm.updateSelection = null }
            },
        )
    }
}
