/*
 * Renders a full-screen waiting view for a catalog update: the brand header, a spinner with a
 * fixed heading, the view model's current busyMessage and a note that playback is stopped. Its
 * only control is a primary cancel action that calls askCancelCatalogUpdate on the view model. The
 * screen keeps no state of its own and reads everything from vm.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CatalogUpdateScreen(vm: DemoViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(45.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Brand(compact = true)
        // weight(1f) gives this column all the height left after the brand and the cancel button,
        // so the centered block sits between them.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.height(24.dp))
            Txt(vm.tr("Actualizando tus listas", "Updating your sources"), 30, bold = true)
            Spacer(Modifier.height(18.dp))
            // busyMessage comes from the view model, so this line follows its state, and maxLines
            // = 4 caps long messages.
            Txt(vm.busyMessage, 21, color = accent, maxLines = 4)
            Spacer(Modifier.height(20.dp))
            Txt(vm.tr(
                "La reproducción está detenida mientras se realiza la actualización.",
                "Playback is stopped while the update is in progress."
            ), 17, color = muted, maxLines = 2)
            Txt(vm.tr("Por favor, espere a que finalice.", "Please wait until it finishes."), 17, color = muted, maxLines = 2)
        }

        // The focus key provided here is the same string as the action's id below, so the two must
        // change together.
        CompositionLocalProvider(LocalRequestedFocus provides "catalog-update-cancel") {
            Action(
                vm,
                "catalog-update-cancel",
                vm.tr("Cancelar actualización", "Cancel update"),
                primary = true,
                onClick = vm::askCancelCatalogUpdate
            )
        }
    }
}
