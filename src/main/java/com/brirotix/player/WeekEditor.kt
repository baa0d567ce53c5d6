/*
 * Holds Compose state for editing one week: changes go into a draft copy under the selected day,
 * and the draft is compared with the saved week to detect unsaved edits.
 */
package com.brirotix.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsWeek

// Edits a copy of a week; the draft is dirty until it matches the saved week.
internal class WeekEditor(val owner: String, val original: KidsWeek) {
    var saved by mutableStateOf(original)
    var draft by mutableStateOf(original)
    var day by mutableIntStateOf(1)
    var copyOpen by mutableStateOf(false)
    var destinations by mutableStateOf(setOf<Int>())
    var range by mutableStateOf<WindowEditor?>(null)
    val dirty: Boolean get() = draft != saved
    /**
     * Map.getValue throws if the draft has no entry for the selected day, which starts at 1.
     */
    val rule: KidsDay get() = draft.days.getValue(day)

    fun update(rule: KidsDay) {
        draft = draft.copy(days = draft.days + (day to rule))
    }
}
