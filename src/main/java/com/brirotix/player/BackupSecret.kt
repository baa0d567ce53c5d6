/*
 * Shows a TV dialog in which a secret is typed with the remote: each key button appends its
 * character to the string held in `value`, and `finish` hands the text to `onDone` as a
 * `CharArray`. In numeric mode it is a four-digit code that completes by itself on the fourth
 * digit. In text mode there are four switchable key sets, a 256-character limit and a "Listo"
 * button. Each key has its own `FocusRequester` in a list indexed by grid position, and arrow keys
 * move focus through that list. `BackupKey` draws every button and highlights it from its own
 * focus state.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvBackupSecret(title: String, numeric: Boolean, onCancel: () -> Unit, onDone: (CharArray) -> Unit) {
    // Typed text; it is emptied on finish, dismiss, "Limpiar" and "Cancelar".
    val value = remember { mutableStateOf("") }
    // Picks one of four key sets (0 to 3); it is ignored when `numeric` is true.
    val alphabet = remember { mutableIntStateOf(0) }
    // Never reset here, so `onDone` runs at most once while this dialog stays composed.
    val processing = remember { mutableStateOf(false) }
    // Numeric keys are laid out three per row: "123", "456", "789", then "0" alone.
    val keys = if (numeric) "1234567890" else when (alphabet.intValue) {
        0 -> "abcdefghijklmnopqrstuvwxyzñáéíóúü"
        1 -> "ABCDEFGHIJKLMNOPQRSTUVWXYZÑÁÉÍÓÚÜ"
        2 -> "0123456789"
        else -> "!@#$%&*()-_+=?:.,/ "
    }
    // Keyed on `keys`, so switching sets rebuilds the list and indices match the new set's length
    // (for example, 19 symbols).
    val requesters = remember(keys) { List(keys.length) { FocusRequester() } }
    // Recreated as true with each new key set, so the first key is focused again after switching
    // alphabets.
    val focusReady = remember(keys) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // The text is copied into a `CharArray` before the state string is cleared.
    fun finish() {
        if (!processing.value) {
            processing.value = true
            val result = value.value.toCharArray()
            value.value = ""
            onDone(result)
        }
    }
    // Runs on every change of the text; input is capped at 4 in numeric mode, so the fourth digit
    // triggers `finish`.
    LaunchedEffect(value.value) { if (numeric && value.value.length == 4) finish() }
    // Back press dismisses the dialog, but clicks outside do not.
    Dialog(onDismissRequest = { value.value = ""; onCancel() }, properties = DialogProperties(true, false, false)) {
        val inputManager = LocalInputModeManager.current
        // Keyboard input mode makes focus visible for D-pad navigation; it is requested after each
        // composition.
        SideEffect { inputManager.requestInputMode(InputMode.Keyboard) }
        Column(
            Modifier.width(if (numeric) 440.dp else 760.dp).background(panel, RoundedCornerShape(20.dp))
                .border(1.dp, accent.copy(.5f), RoundedCornerShape(20.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = ink, fontSize = if (numeric) 23.sp else 22.sp, modifier = Modifier.fillMaxWidth())
            Box(Modifier.fillMaxWidth().height(45.dp).border(1.dp, accent, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                // Numeric mode shows four circles, filled per digit. Text mode shows at most 36
                // bullets plus the real length, so 40 characters give 36 bullets and "(40)".
                Text(
                    if (numeric) (0..3).joinToString("   ") { if (it < value.value.length) "●" else "○" }
                    else "•".repeat(value.value.length.coerceAtMost(36)) + "  (${value.value.length})",
                    color = ink, fontSize = 24.sp
                )
            }
            Text(
                if (numeric) "Introduce los 4 números para continuar" else "Solo en esta TV · flechas para elegir · OK para escribir",
                color = muted, fontSize = 14.sp
            )
            val columns = if (numeric) 3 else 10
            Column(Modifier.width(if (numeric) 265.dp else 712.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                // The 33 lowercase keys with 10 columns split into rows of 10, 10, 10 and 3.
                keys.toList().chunked(columns).forEachIndexed { rowIndex, row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Together with the spacer added after the row, this centres the lone "0"
                        // in the fourth numeric row.
                        if (numeric && rowIndex == 3) Spacer(Modifier.weight(1f))
                        row.forEachIndexed { index, character ->
                            val absolute = rowIndex * columns + index
                            BackupKey(
                                label = if (character == ' ') "␣" else character.toString(),
                                modifier = Modifier.weight(1f).height(if (numeric) 34.dp else 38.dp)
                                    .focusRequester(requesters[absolute])
                                    .onGloballyPositioned { if (absolute == 0 && focusReady.value) { focusReady.value = false; scope.launch { withFrameNanos {}; requesters[0].requestFocus() } } }
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                        // Arrow keys move focus across the key grid
                                        val step = if (numeric) 3 else 10
                                        when (event.key) {
                                            // Left and right move by list index, so they wrap
                                            // across row ends. In text mode, right from index 9
                                            // goes to index 10.
                                            Key.DirectionRight -> { if (absolute + 1 < requesters.size) { requesters[absolute + 1].requestFocus(); true } else false }
                                            Key.DirectionLeft -> { if (absolute > 0) { requesters[absolute - 1].requestFocus(); true } else false }
                                            // Moves down one row. In numeric mode, from "8" (index
                                            // 7) the row below is index 10, which is out of range,
                                            // so focus jumps to "0" (index 9). From "0" the key is
                                            // not consumed.
                                            Key.DirectionDown -> {
                                                val nextRow = absolute + step
                                                if (nextRow < requesters.size) {
                                                    requesters[nextRow].requestFocus(); true
                                                } else if (numeric && absolute < requesters.size - 1) {
                                                    requesters[requesters.size - 1].requestFocus(); true
                                                } else false
                                            }
                                            // Moves up one row; in the top row the event is left
                                            // unconsumed.
                                            Key.DirectionUp -> { if (absolute - step >= 0) { requesters[absolute - step].requestFocus(); true } else false }
                                            else -> false
                                        }
                                    }
                            ) { if (value.value.length < if (numeric) 4 else 256) value.value += character }
                        }
                        if (numeric && rowIndex == 3) Spacer(Modifier.weight(1f))
                        else if (row.size < columns) repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            // Choosing a set changes `keys`, which rebuilds the focus requesters and refocuses the
            // first key.
            if (!numeric) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("abc", "ABC", "123", "Símbolos").forEachIndexed { index, label ->
                    BackupKey(label, selected = alphabet.intValue == index) { alphabet.intValue = index }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // `dropLast` on an empty string leaves it empty.
                BackupKey("Borrar") { value.value = value.value.dropLast(1) }
                BackupKey("Limpiar") { value.value = "" }
                // Disabled while empty; `BackupKey` also makes it unfocusable.
                if (!numeric) BackupKey("Listo", enabled = value.value.isNotEmpty(), action = ::finish)
                BackupKey("Cancelar") { value.value = ""; onCancel() }
            }
        }
    }
}

/**
 * Renders one dialog button, with a border and fill that depend on its focus and selection.
 */
@Composable
private fun BackupKey(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, selected: Boolean = false, action: () -> Unit) {
    // Local focus flag that drives a thicker accent border and the `active` fill.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Button(onClick = action, enabled = enabled,
        modifier = modifier.focusProperties { canFocus = enabled }.onFocusChanged { focused = it.isFocused }
            .border(if (focused) 3.dp else 1.dp, when { focused -> accent; selected -> accent; else -> muted.copy(.3f) }, shape),
        shape = shape, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (focused) active else background, contentColor = ink)
    ) { Text(label, fontSize = if (label.length == 1) 22.sp else 15.sp) }
}
