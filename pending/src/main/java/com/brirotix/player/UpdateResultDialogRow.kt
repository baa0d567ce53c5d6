package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind

@Composable
private fun BoxScope.UpdateResultDialogRow(
    name: String,
    epg: String?,
    vm: DemoViewModel,
    failure: Boolean,
    warning: Boolean,
    catalogue: String,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(name, 16, bold = true, modifier = Modifier.weight(1.5f), maxLines = 1)
        // One column per media kind, with the count read from the catalogue summary
        MediaKind.entries.forEach { kind ->
            val count = Regex(Regex.escape(vm.label(kind)) + ": ([0-9.,]+)").find(catalogue)
                ?.groupValues
                ?.get(1)
                ?.trimEnd('.', ',')
                ?: "—"
            Txt(count, 16, bold = true, modifier = Modifier.weight(1f), maxLines = 1)
        }
        val guide = epg
        Txt(
            when {
                guide == null -> vm.tr("Sin confirmar", "Unconfirmed")
                // A guide text starting with a digit counts as updated, and null counts as
                // unconfirmed.
                Regex("^[0-9]").containsMatchIn(guide) -> vm.tr("Actualizada", "Updated")
                else -> vm.tr("Con aviso", "With notice")
            },
            14,
            muted,
            modifier = Modifier.weight(1.2f),
            maxLines = 1,
        )
        Txt(
            when {
                // Failure outranks warning, and either one colours the status amber.
                failure -> vm.tr("Error", "Error")
                warning -> vm.tr("Con aviso", "With notice")
                else -> vm.tr("Actualizada", "Updated")
            },
            14,
            if (failure || warning) Color(0xFFFFD166) else accent,
            bold = true,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
    }
}
