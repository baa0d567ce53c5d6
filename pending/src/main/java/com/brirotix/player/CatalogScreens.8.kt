package com.brirotix.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideChannels
import java.time.Instant

@Composable
fun LiveDetails(vm: DemoViewModel, entry: Entry, modifier: Modifier = Modifier) = CompactLiveDetails(vm, entry, modifier)

@Composable
fun GuideSummary(
    vm: DemoViewModel,
    entry: Entry,
    now: Instant,
) {
    val real = vm.programmeEntry(entry)
    // Programmes are re-fetched only when the source id, guide channel key or source revision
    // changes, so a source reload refreshes the guide.
    val key = remember(real.item.sourceId, GuideChannels.key(real), vm.sourceRevision) { vm.repo.programmes(real) }
    // If several programmes are active at once, the last active one in list order wins.
    val current = key.lastOrNull { it.active(now) }
    val next = key.firstOrNull { it.start.isAfter(now) }
    if (current == null) Txt("${localTime(now, vm.setting("hour", "24 h") == "12 h")} · ${vm.tr(if (vm.guideLoading) "Cargando guía guardada…" else "Sin información de guía", if (vm.guideLoading) "Loading saved guide…" else "No guide information")}", 15, muted)
    else {
        Txt(current.title, 17, bold = true)
        Txt("${localTime(current.start)}${current.stop?.let { " – ${localTime(it)}" }.orEmpty()}", 14, accent)
        LinearProgressIndicator({ current.fraction(now) }, Modifier.fillMaxWidth(), color = accent, trackColor = active)
        Txt("${vm.tr("${current.remainingMinutes(now)} min restantes", "${current.remainingMinutes(now)} min left")}${if (current.estimated) vm.tr(" · estimado", " · estimated") else ""}",
            13, muted)
    }
    // The next programme is shown even when nothing is airing now.
    next?.let { Txt("${vm.tr("Después", "Next")} ${localTime(it.start)} · ${it.title}", 14, muted) }
}
