/*
 * Shows the view model's current notice as a dialog with a scrollable body and one OK button, and
 * draws nothing when there is no notice. While the dialog is open, focus is requested for the OK
 * button. When the notice goes away, the page's remembered focus entry is put back as it was and a
 * focus nonce is bumped.
 */
package com.brirotix.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NoticeDialog(vm: DemoViewModel) {
    val notice = vm.notice ?: return
    val reading = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val activePage = vm.page
    // Taken once per notice, so disposal restores the entry from before the dialog opened,
    // including its absence.
    val returnFocus = remember(notice) { vm.lastFocus[activePage] }
    DisposableEffect(notice) {
        onDispose {
            // Skips the restore if the page changed in the meantime, so the new page's focus
            // record is left alone.
            if (vm.page != activePage) return@onDispose
            if (returnFocus != null) vm.lastFocus[activePage] = returnFocus else vm.lastFocus.remove(activePage)
            vm.focusNonce++
        }
    }
    // The requested id matches the confirm button's id.
    CompositionLocalProvider(LocalRequestedFocus provides "notice-ok") {
        AlertDialog(
        modifier = Modifier.readingKeys(coroutineScope) { reading.scrollBy(it) },
        onDismissRequest = { vm.notice = null },
        title = { Txt(notice.title, 23, bold = true) },
        text = { Box(Modifier.heightIn(max = 380.dp).verticalScroll(reading), contentAlignment = Alignment.TopStart) { Txt(notice.text, 16, muted, maxLines = 100) } },
        confirmButton = { Action(vm, "notice-ok", vm.tr("Aceptar", "OK"), primary = true) { vm.notice = null } },
        containerColor = panel
        )
    }
}
