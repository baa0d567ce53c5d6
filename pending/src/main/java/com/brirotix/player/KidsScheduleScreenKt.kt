package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsDay
import kotlin.math.min

@Composable
private fun LazyItemScope.dayHeaderItem(vm: DemoViewModel, editor: WeekEditor) {
    Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.Top) {
        Txt(kidsDayName(vm, editor.day), 23, modifier = Modifier.weight(1f), bold = true)
        if (!editor.draft.enabled) {
            val enableLabel = vm.tr("Activar reglas de tiempo", "Enable time rules")
            Action(vm, "week-enable", enableLabel, onClick = remember(editor) { {
                editor.draft = editor.draft.copy(enabled = true)
            } })
        }
    }
}

/**
 * Replaces the hour part but keeps the minutes past the hour, capped at 1440 (a full day); e.g.
 * 135 with it = 3 gives 180 + 15 = 195.
 */
private fun setRuleHour(editor: WeekEditor, rule: KidsDay, it: Int) = editor.update(rule.copy(minutes = min(it * 60 + rule.minutes % 60, 1440)))

/**
 * Keeps whole hours and replaces the rest with it, also capped at 1440; e.g. 135 with it = 10
 * gives 120 + 10 = 130.
 */
private fun setRuleMinute(editor: WeekEditor, rule: KidsDay, it: Int) = editor.update(rule.copy(minutes = min(rule.minutes / 60 * 60 + it, 1440)))

@Composable
private fun LazyItemScope.ruleItem(vm: DemoViewModel, editor: WeekEditor, rule: KidsDay) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        // Each preset sets minutes outright; hoursLabel takes milliseconds, e.g. 90 × 60000 =
        // 5400000.
        listOf(30, 60, 90, 120, 180, 240).forEach { minutes ->
            Action(
                vm,
                "week-quick-$minutes",
                hoursLabel(minutes * 60000L),
                onClick = remember(editor, rule, minutes) { { editor.update(rule.copy(minutes = minutes)) } }
            )
        }
    }
}

/**
 * selected is the current state, so a selected m is removed and an unselected one added.
 */
private fun toggleWarning(editor: WeekEditor, selected: Boolean, m: Int) {
    val draft = editor.draft
    val warnings = editor.draft.warnings
    editor.draft = draft.copy(warnings = if (selected) warnings - m else warnings + m)
}

@Composable
private fun LazyItemScope.profileItem(vm: DemoViewModel, profile: FamilyProfile) {
    ParentalUsage(vm, profile.id)
}

private fun leaveParental(parent: ParentalControls, vm: DemoViewModel) = parent.leave { vm.back() }
