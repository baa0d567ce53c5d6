/*
 * Shows a dialog for entering a PIN of exactly request.limit digits in one of three ways: on an
 * on-screen pad driven by the D-pad, through MobileInput in phone mode, or by passing the current
 * text on as a new editor request. A key press or phone update changes text, and reaching the
 * limit calls submit. submit fires at most once per request, and only while that request is still
 * vm.edit. When the dialog leaves composition after the editor closed on the same page, the focus
 * saved at entry goes back into vm.lastFocus.
 */
package com.brirotix.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

@Composable
fun PinEditor(vm: DemoViewModel, request: EditRequest) {
    // A different request discards the typed text, the mode, the submitted flag and the focus
    // requesters, so each request starts empty.
    key(request) {
    var text by remember { mutableStateOf("") }
    var phoneMode by remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }
    // Zero comes last, so indexes 0 to 8 are keys 1 to 9 and index 9 is the 0 key.
    val digits = remember { "1234567890".map { it.toString() } }
    val padFocusers = remember { List(10) { FocusRequester() } }
    val one = padFocusers.first()
    // Reruns on every change to text, so the digit that fills the PIN triggers submission without
    // a confirm button.
    LaunchedEffect(text) {
        if (text.length == request.limit) submit(request, vm, submitted, text)
    }
    // The dispose callback keeps the page and saved focus from when the effect started, even if
    // vm.page changes later.
    val entered = vm.page
    // Focus to restore on the entered page once the editor closes
    val previous = remember { request.returnFocus ?: vm.lastFocus[entered] }
    DisposableEffect(request) {
        onDispose {
            // Skipped when another editor replaced this one (vm.edit not null) or the page
            // changed, so their focus is left alone.
            if (vm.edit == null && vm.page == entered) {
                if (previous != null) vm.lastFocus[entered] = previous else vm.lastFocus.remove(entered)
                vm.focusNonce++
            }
        }
    }
    // In pad mode this names "pin-1", the tag of the first digit key.
    CompositionLocalProvider(LocalRequestedFocus provides if (phoneMode) "pin-entry" else "pin-1") {
    AlertDialog(onDismissRequest = { vm.edit = null },
        confirmButton = {},
        dismissButton = { Action(vm, "pin-cancel", vm.tr("Cancelar", "Cancel")) { vm.edit = null } },
        title = { Txt(request.title, size = 23, bold = true) },
        text = {Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // In pad mode, moving down or clicking here moves focus to key 1. In phone mode,
            // normal focus search applies and this box takes implicit focus.
            TvBox(vm, "pin-entry", Modifier.fillMaxWidth().height(38.dp).focusProperties { down = if (phoneMode) FocusRequester.Default else one },
                initialFocus = phoneMode, onClick = { if (!phoneMode) one.requestFocus() }) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // One filled circle per typed digit and a hollow one per remaining slot, e.g.
                    // limit 4 with "12" shows ● ● ○ ○.
                    Txt((0 until request.limit).joinToString("   ") { if (it < text.length) "\u25cf" else "\u25cb" }, size = 25, bold = true)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Action(vm, "pin-phone", if (phoneMode) vm.tr("Mando", "Remote") else vm.tr("QR Start Point", "Start Point QR"), size = 13) { phoneMode = !phoneMode }
                // vm.edit no longer equals request after this, so a later submit for this request
                // is ignored and the dispose callback does not restore focus.
                Action(vm, "pin-amazon", vm.tr("Teclado Amazon", "Amazon keyboard"), size = 13) { vm.edit = request.copy(value = text, systemKeyboard = true) }
            }
            if (phoneMode) MobileInput(vm, request, text, { text = it }) { submit(request, vm, submitted, it) }
            else Column(Modifier.width(265.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                // Rows are 1-3, 4-6, 7-9 and 0. In the last row the zero key sits between two
                // equal-weight spacers, so it lines up under 8.
                digits.chunked(3).forEachIndexed { row, values -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { if (row == 3) Spacer(Modifier.weight(1f)); values.forEachIndexed { column, digit -> val index = row * 3 + column
                    TvBox(vm, "pin-$digit", Modifier.weight(1f).height(34.dp).onPreviewKeyEvent {
                        if (it.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN) {
                            // D-pad navigation across the 3x3 grid plus the centred zero key
                            val next = when (it.nativeKeyEvent.keyCode) {
                                // Up from 0 goes to 8 (index 7). From the top row the result is
                                // negative, so the event is not consumed and focus can leave the
                                // pad.
                                AndroidKeyEvent.KEYCODE_DPAD_UP -> if (index == 9) 7 else index - 3
                                // Down from 7, 8 or 9 lands on 0. Down from 0 is not consumed.
                                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> when { index < 6 -> index + 3; index < 9 -> 9; else -> -2 }
                                // Left and right walk the linear order 1…9,0 and wrap across rows,
                                // e.g. right from 6 (index 5) goes to 7. At either end they clamp
                                // and refocus the same key, so focus never leaves sideways.
                                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> (index - 1).coerceAtLeast(0)
                                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> (index + 1).coerceAtMost(9)
                                else -> -2
                            }
                            // Only key-down events are handled. Key-up events always pass through.
                            if (next >= 0) { padFocusers[next].requestFocus(); true } else false
                        } else false
                    }, initialFocus = index == 0, onClick = {
                        if (text.length < request.limit) text += digit
                    }, focusRequester = padFocusers[index]) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Txt(digit, size = 22, bold = true)
                    }
                } }; if (row == 3) Spacer(Modifier.weight(1f)) } }
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Dropping from empty text leaves it empty.
                    Action(vm, "pin-delete", vm.tr("Borrar", "Delete")) { text = text.dropLast(1) }
                    Action(vm, "pin-clear", vm.tr("Limpiar", "Clear")) { text = "" }
                }
            }
        } },
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = panel,
        modifier = Modifier.width(440.dp))
    }
    }
}

private fun submit(request: EditRequest, vm: DemoViewModel, submitted: MutableState<Boolean>, value: String) {
    // The flag stops a second call for the same request, e.g. when both the effect and MobileInput
    // report the full value.
    if (!submitted.value && value.length == request.limit && vm.edit == request) { submitted.value = true; vm.submitEditor(request, value, true) }
}
