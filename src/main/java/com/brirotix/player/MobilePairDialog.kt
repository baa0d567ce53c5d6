/*
 * Shows the code of a pending mobile pairing request and lets the user allow or deny it. Every
 * path, including a timeout, goes through decide, which answers the server and clears the request
 * so the dialog stops composing.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun MobilePairDialog(vm: DemoViewModel) {
    // With no pending request nothing is drawn, and once decide clears the request the dialog
    // leaves composition.
    val request = vm.mobilePairRequest ?: return
    // Deny automatically if the request is left unanswered for a minute.
    LaunchedEffect(request) {
        // Because the effect is keyed on the request, a new request restarts the minute and
        // leaving composition cancels the wait.
        delay(60_000)
        decide(vm, request, false)
    }
    // Provides pair-deny as the requested focus, matching the Cancel action's tag, so denial is
    // the default choice.
    CompositionLocalProvider(LocalRequestedFocus provides "pair-deny") {
        AlertDialog(
            onDismissRequest = { decide(vm, request, false) },
            title = { Txt(vm.tr("Vincular con tu TV", "Link to your TV"), 23, bold = true) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(15.dp), horizontalAlignment = Alignment.Start) {
                    Txt(request.code, 36, accent, bold = true)
                    Txt(
                        vm.tr(
                            "Permite la conexión solo si este código coincide con el del navegador.",
                            "Allow the connection only if this code matches the browser."
                        ),
                        18,
                        muted,
                        maxLines = 4
                    )
                }
            },
            confirmButton = { Action(vm, "pair-allow", vm.tr("Permitir", "Allow"), onClick = { decide(vm, request, true) }) },
            dismissButton = { Action(vm, "pair-deny", vm.tr("Cancelar", "Cancel"), initialFocus = true, onClick = { decide(vm, request, false) }) },
            containerColor = panel
        )
    }
}

private fun decide(vm: DemoViewModel, request: MobilePairRequest, allow: Boolean) {
    // The identity check drops late calls, for example a timeout firing after Allow has cleared
    // the request or after a newer request has replaced it.
    if (vm.mobilePairRequest !== request) return
    request.server.decidePair(request.ticket, allow)
    vm.mobilePairRequest = null
}
