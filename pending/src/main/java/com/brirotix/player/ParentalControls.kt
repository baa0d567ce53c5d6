package com.brirotix.player

/**
 * Any type other than today, outside or both falls back to the extend-maximum description.
 */
fun grantDescription(vm: DemoViewModel, type: String): String = when (type) {
    "today" -> vm.tr("Sin límites de tiempo solo hoy", "No time limits today only")
    "outside" -> vm.tr("Permitir fuera de horario; conserva máximo diario", "Allow outside time windows; keep daily maximum")
    "both" -> vm.tr("Ampliar máximo y permitir fuera de horario", "Extend maximum and allow outside time windows")
    else -> vm.tr("Ampliar máximo; conserva horarios", "Extend maximum; keep time windows")
}
