/*
 * Renders the library loading screen from the view model's fields: while no load error is set it
 * shows a spinner and a progress message, and once an error is set it shows the error text and a
 * retry action; the screen keeps no state of its own.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LibraryPreparation(vm: DemoViewModel, modifier: Modifier = Modifier) {
    Column(modifier.padding(30.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null error is taken as still loading, so the spinner shows until the error is set.
        if (vm.libraryLoadError == null) {
            CircularProgressIndicator(color = accent)
            Spacer(Modifier.height(18.dp))
            // ifBlank falls back to the default text when the message is empty or only whitespace.
            Txt(vm.libraryLoadMessage.ifBlank { vm.tr("Preparando tu biblioteca…", "Preparing your library…") }, 23, bold = true)
            Spacer(Modifier.height(8.dp))
            Txt(vm.tr("Estamos abriendo el contenido guardado en este dispositivo.", "Opening content saved on this device."), 16, color = muted)
        } else {
            Txt(vm.tr("No se pudo abrir la biblioteca guardada.", "Unable to open the saved library."), 23, bold = true)
            Txt(vm.libraryLoadError.orEmpty(), 16, color = muted, maxLines = 4)
            Spacer(Modifier.height(16.dp))
            // Ask for focus on the retry button
            CompositionLocalProvider(LocalRequestedFocus provides "library-retry") {
                Action(vm, "library-retry", vm.tr("Volver a intentar", "Try again"), primary = true, onClick = vm::reloadLibrary)
            }
        }
    }
}
