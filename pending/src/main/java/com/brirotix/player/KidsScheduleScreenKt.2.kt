package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.WeeklyKidsTimes
import java.time.Instant
import java.time.ZoneId

// This file is part 5 of 8 of the KidsScheduleScreen file's top-level functions. It holds the
// parental usage panel, which shows today's usage, the rule and grant state, and the last seven days.
// Used here, declared in other parts:
//   fun kidsNextTime(vm: DemoViewModel, value: Instant): String
//   fun kidsRuleSummary(vm: DemoViewModel, r: KidsDay): String

@Composable
fun ParentalUsage(vm: DemoViewModel, owner: String) {
    if (!vm.isAdmin) return
    // The values are discarded; reading them here makes this panel depend on both revisions.
    vm.features.clockRevision
    vm.features.revision
    val parent = vm.features.parental
    // One instant and zone serve the whole pass, so the rule, usage and history all refer to the
    // same day.
    val now = Instant.now()
    val zone = ZoneId.systemDefault()
    val week = vm.features.store.week(owner)
    // getValue throws if the week has no entry for today's ISO day number (1 = Monday … 7 =
    // Sunday).
    val rule = week.days.getValue(now.atZone(zone).dayOfWeek.value)
    val minutes = vm.features.book(owner).today(now, zone)
    // An inactive grant becomes null, so the cancel action is hidden and evaluate ignores it.
    val grant = vm.features.store.grant(owner)?.takeIf { it.active(now, zone) }
    val access = WeeklyKidsTimes.evaluate(week, now, zone, minutes, grant)
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Txt(vm.tr("Uso de hoy", "Today's usage"), 19, bold = true)
        Txt(kidsRuleSummary(vm, rule) + " · " + vm.tr("Consumido: ", "Used: ") + hoursLabel(minutes), 15, color = muted, maxLines = 3)
        // Long.MAX_VALUE as remainingMs counts as no limit; when access is denied, 0 is shown in
        // place of any remaining time.
        Txt(
            vm.tr("Disponible ahora: ", "Available now: ") +
                if (access.allowed && (rule.mode == KidsDayMode.FREE || access.remainingMs == Long.MAX_VALUE)) vm.tr("Sin límite", "Unlimited")
                else hoursLabel(if (access.allowed) access.remainingMs else 0L),
            15,
            color = accent,
        )
        access.next?.let { Txt(vm.tr("Próximo horario: ", "Next time window: ") + kidsNextTime(vm, it), 14, color = muted) }
        if (grant != null) {
            Txt(vm.tr("Hay una autorización temporal para hoy.", "A temporary permission is active today."), 14, color = accent)
            Action(vm, "week-revoke", vm.tr("Cancelar autorización", "Cancel permission"), onClick = { parent.revoke(owner) })
        }
        if (vm.repo.family.get(owner) != null) Action(vm, "week-grant", vm.tr("Autorizar con PIN", "Authorize with PIN"), onClick = { parent.requestGrant(owner) })
        if (parent.clock.suspect) Action(vm, "week-clock", vm.tr("Revisar hora del televisor con PIN", "Review TV time with PIN"), onClick = { parent.confirmClock() })
        Txt(vm.tr("Últimos siete días", "Last seven days"), 16, bold = true)
        (0L..6L).forEach { back ->
            val date = now.atZone(zone).toLocalDate().minusDays(back)
            // Keys are ISO dates from LocalDate.toString; days with no record show 0.
            val used = vm.features.book(owner).days[date.toString()] ?: 0L
            Txt("$date · ${hoursLabel(used)}", 13, color = muted)
        }
        Txt(vm.tr("Zona horaria del televisor: ", "TV time zone: ") + zone.id, 12, color = muted)
    }
}
