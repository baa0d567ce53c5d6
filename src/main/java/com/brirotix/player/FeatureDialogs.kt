/*
 * Draws the feature dialogs, each shown while its field on vm.features is non-null and closed by
 * setting that field back to null. While the actions, folder or reminder dialog is open,
 * FeatureDialogs also composes FocusReturn. FocusReturn captures the page's earlier focus once
 * and, when it leaves composition, writes that focus back and bumps focusNonce. The update report
 * is handed to UpdateResultDialog. EditorDialog stands apart: it keeps the typed text in local
 * state and passes it to vm.submitEditor, and leaves its cleanup to EditorDialogDispose together
 * with the page and focus captured when it opened.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

/**
 * The dialogs of AppFeatures: a title's actions (Menu), the folders to add it to, the lead time
 * of a new reminder and the report of a catalog update. Back closes each (vm.back).
 */
@Composable
fun FeatureDialogs(vm: DemoViewModel) {
    val features = vm.features
    // FocusReturn stays in composition as long as any of these three fields is set, so the focus
    // it remembers comes from before the first dialog opened, and it is restored only once all
    // three are closed.
    if (features.actionTitle != null || features.collectionTarget != null || features.reminderDraft != null) FocusReturn(vm)
    features.actionTitle?.let { TitleActionsDialog(vm, it) }
    features.collectionTarget?.let { CollectionsDialog(vm, it) }
    features.reminderDraft?.let { event ->
        CompositionLocalProvider(LocalRequestedFocus provides "reminder-15") {
            // The reminder dialog has no confirm button; picking a lead time calls saveReminder,
            // and Cancel only clears the draft.
            AlertDialog(
                onDismissRequest = { features.reminderDraft = null },
                title = { Txt(vm.tr("Avísame", "Remind me"), 21, bold = true) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Txt(event.title + " · " + eventTime(vm, event.start), 16, muted, maxLines = 3)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Keep 15 in this list so the "reminder-15" id requested above matches
                            // one of the buttons.
                            listOf(1, 5, 10, 15, 30).forEach { minutes ->
                                Action(vm, "reminder-$minutes", "$minutes min", size = 14) { features.saveReminder(minutes) }
                            }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = { Action(vm, "reminder-cancel", vm.tr("Cancelar", "Cancel")) { features.reminderDraft = null } },
                containerColor = panel,
                modifier = Modifier.width(560.dp),
            )
        }
    }
    // The update report is not part of the FocusReturn condition above.
    features.updateReport?.let { UpdateResultDialog(vm, it) }
}

/**
 * While these dialogs are open their controls are the page's saved focus; when the last one
 * closes, the page's focus from before goes back (as DemoApp does for confirmations). A reminder
 * opened from the agenda or the guide returns to its event or programme.
 */
@Composable
private fun FocusReturn(vm: DemoViewModel) {
    val page = vm.page
    // This is remembered without keys, so it is computed once when the dialogs open, and focus
    // moves inside them never replace it.
    val previous = remember {
        // A saved "reminder-15" is skipped because it is the dialog's own control. Otherwise the
        // value falls back to the event: on SPORTS with selectedEvent 7 it is "sport-event-7", and
        // on GUIDE it is "guide-program-" plus the channel, a dash and the programme time in epoch
        // seconds.
        vm.lastFocus[page]?.takeIf { it != "reminder-15" } ?: when (page) {
            Page.SPORTS -> vm.features.selectedEvent?.let { "sport-event-$it" }
            Page.GUIDE -> vm.guidePosition.time?.let { "guide-program-${vm.guidePosition.channel}-${it.epochSecond}" }
            else -> null
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // If the page changed while a dialog was open, for example through "View details", the
            // old page's saved focus is left as it is.
            if (vm.page != page) return@onDispose
            // With nothing remembered, the entry is removed rather than left pointing at a dialog
            // control.
            previous?.let { vm.lastFocus[page] = it } ?: vm.lastFocus.remove(page)
            // The bump asks for focus again even when the restored key is unchanged.
            vm.focusNonce++
        }
    }
}

@Composable
private fun TitleActionsDialog(vm: DemoViewModel, entry: Entry) {
    val features = vm.features
    AlertDialog(
        onDismissRequest = { features.actionTitle = null },
        title = { Txt(entry.item.title, 21, bold = true) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The action clears actionTitle before playing, which closes this dialog and
                // disposes FocusReturn.
                Action(vm, "actions-play", vm.tr("Reproducir", "Play"), Modifier.fillMaxWidth(), initialFocus = true, icon = Glyph.PLAY) {
                    features.actionTitle = null
                    vm.playEntry(entry)
                }
                // The action is hidden on the details page itself. It sets selected before
                // navigating, so the details page opens on this entry.
                if (vm.page != Page.TITLE_DETAILS) Action(vm, "actions-details", vm.tr("Ver ficha", "View details"), Modifier.fillMaxWidth(), icon = Glyph.INFO) {
                    features.actionTitle = null
                    vm.selected = entry
                    vm.navigate(Page.TITLE_DETAILS)
                }
                TitleActions(vm, entry)
                Action(vm, "actions-close", vm.tr("Cerrar", "Close"), Modifier.fillMaxWidth()) { features.actionTitle = null }
            }
        },
        confirmButton = {},
        containerColor = panel,
        modifier = Modifier.width(520.dp),
    )
}

/** The favourite, folder and watched-mark actions of a title (details pages and actions dialog). */
@Composable
fun TitleActions(vm: DemoViewModel, entry: Entry) {
    // The value is unused; the read ties this row to stateRevision so labels such as the watched
    // mark can refresh when it changes.
    vm.stateRevision
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FavoriteAction(vm, entry)
        Action(vm, "title-collections-${entry.item.id}", vm.tr("Carpetas", "Folders"), icon = Glyph.FOLDER) { vm.features.showCollections(entry) }
        // Channels get no watched-mark action.
        if (entry.item.kind != MediaKind.CHANNEL) {
            // The label depends only on whether features.manual(entry) is non-null.
            Action(
                vm, "title-seen-${entry.item.id}",
                if (vm.features.manual(entry) != null) vm.tr("Quitar marca de vista", "Remove watched mark") else vm.tr("Marcar como vista", "Mark as watched"),
                icon = Glyph.CONFIRM,
            ) { vm.features.markSeen(entry) }
        }
    }
}

@Composable
private fun CollectionsDialog(vm: DemoViewModel, entry: Entry) {
    val features = vm.features
    val collections = features.collections()
    // When reference is null, no folder counts as containing the title, so every folder shows "○".
    val reference = features.ref(entry)
    AlertDialog(
        onDismissRequest = { features.collectionTarget = null },
        title = { Txt(vm.tr("Carpetas personales", "Personal folders"), 21, bold = true) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Txt(entry.item.title, 16, muted)
                collections.forEachIndexed { index, collection ->
                    val inside = reference != null && collection.titles.any(reference::matches)
                    // The first folder takes initial focus. With no folders, the "New folder"
                    // action below takes it instead.
                    Action(vm, "collection-toggle-${collection.id}", (if (inside) "✓ " else "○ ") + collection.name, Modifier.fillMaxWidth(), selected = inside, initialFocus = index == 0) {
                        features.toggleCollection(collection, entry)
                    }
                }
                Action(vm, "collection-new", vm.tr("+ Nueva carpeta", "+ New folder"), Modifier.fillMaxWidth(), initialFocus = collections.isEmpty()) { features.createCollection() }
            }
        },
        confirmButton = { Action(vm, "collections-done", vm.tr("Listo", "Done")) { features.collectionTarget = null } },
        containerColor = panel,
        modifier = Modifier.width(520.dp),
    )
}

/**
 * The text editor for vm.edit requests other than the 4-digit PIN pad: the system keyboard, or
 * typing on a paired phone. A form request (the source wizard) moves through its fields.
 */
@Composable
fun EditorDialog(vm: DemoViewModel, request: EditRequest) {
    val keyboard = LocalSoftwareKeyboardController.current
    val enteredPage = remember { vm.page }
    // Remembered once, so the focus to restore is fixed when the editor opens; request.returnFocus
    // takes priority over the page's saved focus.
    val previous = remember { request.returnFocus ?: vm.lastFocus[enteredPage] }
    // The effect is keyed on request, so a new request runs the old cleanup with this same entered
    // page and previous focus.
    DisposableEffect(request) { EditorDialogDispose(keyboard, vm, enteredPage, request, previous) }
    // The text and the phone mode both reset to the request's values whenever the request changes.
    var text by remember(request) { mutableStateOf(request.value) }
    var phone by remember(request) { mutableStateOf(request.phoneFirst) }
    // The keyboard's Done action, the OK button and the phone input all submit through this one
    // path.
    val submit = { value: String -> vm.submitEditor(request, value, true) }
    // Dismissing only clears vm.edit; nothing is submitted.
    AlertDialog(
        onDismissRequest = { vm.edit = null },
        title = { Txt(request.title, 21, bold = true) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (phone) {
                    // Phone typing updates the same text state, so switching input modes keeps
                    // what was typed.
                    MobileInput(vm, request, text, { text = it }) { submit(it) }
                } else {
                    // On each change, a numeric request keeps only its digits and then the text is
                    // cut to request.limit: "12a345" with a limit of 4 becomes "1234".
                    OutlinedTextField(
                        text,
                        { value -> text = (if (request.numeric) value.filter(Char::isDigit) else value).take(request.limit) },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                        visualTransformation = if (request.secret) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (request.numeric) KeyboardType.NumberPassword else if (request.secret) KeyboardType.Password else KeyboardType.Text,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit(text) }),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = ink, unfocusedTextColor = ink, focusedBorderColor = accent, unfocusedBorderColor = muted),
                    )
                }
                Action(vm, "editor-phone", if (phone) vm.tr("Usar el mando", "Use the remote") else vm.tr("Escribir con el teléfono", "Type on the phone"), size = 13) { phone = !phone }
            }
        },
        confirmButton = { Action(vm, "editor-ok", vm.tr("Aceptar", "OK"), primary = true) { submit(text) } },
        dismissButton = { Action(vm, "editor-cancel", vm.tr("Cancelar", "Cancel")) { vm.edit = null } },
        containerColor = panel,
        modifier = Modifier.width(620.dp),
    )
}
