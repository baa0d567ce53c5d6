/*
 * Sets how one day is limited: a mode, a daily minute quota and a list of time windows.
 */
package com.brirotix.player.domain

data class KidsDay(
    val mode: KidsDayMode = KidsDayMode.FREE,
    val minutes: Int = 180,
    val windows: List<KidsWindow> = emptyList(),
) {
    val usesWindows get() = mode == KidsDayMode.WINDOWS || mode == KidsDayMode.COMBINED

    val usesQuota get() = mode == KidsDayMode.DAILY || mode == KidsDayMode.COMBINED

    fun problem(): String? =
        when {
            minutes !in 0..1_440 -> "minutes"
            usesWindows && windows.isEmpty() -> "empty"
            // Windows are sorted by from, and two overlap only if one ends after the next starts,
            // so windows that touch pass.
            usesWindows && windows.sortedBy { it.from }.zipWithNext().any { (a, b) -> a.until > b.from } -> "overlap"
            else -> null
        }
}
