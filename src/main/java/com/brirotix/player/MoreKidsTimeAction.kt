package com.brirotix.player

import androidx.compose.runtime.Composable
import com.brirotix.player.domain.KidsDayMode
import java.time.LocalDate

/** «Pedir más tiempo»: solo aparece para un perfil infantil cuando la agenda restringe hoy. */
@Composable
fun MoreKidsTimeAction(vm: DemoViewModel, id: String) {
    if (!vm.authenticated || !vm.profile.child) return
    val schedule = vm.features.store.week(vm.profile.id)
    // Keys are ISO day numbers, 1 for Monday to 7; getValue throws if today has no entry.
    if (!schedule.enabled || schedule.days.getValue(LocalDate.now().dayOfWeek.value).mode == KidsDayMode.FREE) return
    IconAction(
        vm, id, Glyph.TIME, vm.tr("Pedir m\u00e1s tiempo", "Ask for more time"),
    ) { vm.features.parental.requestGrant() }
}
