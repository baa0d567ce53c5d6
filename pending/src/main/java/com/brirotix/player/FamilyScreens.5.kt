package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * target must index into targets; an off-screen target scrolls to its row start, e.g. target 14
 * gives 14 / 6 * 6 = 12.
 */
private fun focusAvatarItem(
    scope: kotlinx.coroutines.CoroutineScope,
    cursor: MutableIntState,
    move: MutableState<Job?>,
    grid: LazyGridState,
    targets: List<FocusRequester>,
    target: Int
) {
    cursor.intValue = target // remember the target slot before focusing
    // Cancels any pending move so a quick run of key presses can't let an older job focus a stale
    // slot after the newest one.
    move.value?.cancel()
    move.value = scope.launch {
        // if the avatar's cell isn't laid out, scroll its row into view
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == target
            }) grid.scrollToItem(target / 6 * 6) // snap to its row start
        // Lets the scrolled row compose and attach its FocusRequester before requestFocus runs on
        // it.
        withFrameNanos { } // wait one frame
        targets[target].requestFocus() // focus lands on the matching avatar
    }
}

@Composable
private fun avatarPickerGrid(
cursor: MutableIntState,
scope: kotlinx.coroutines.CoroutineScope,
grid: LazyGridState,
targets: List<FocusRequester>,
profile: FamilyProfile,
viewModel: DemoViewModel,
move: MutableState<Job?>,
) {
    // 31 avatar cells, 6 per row, keyed by index.
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        state = grid,
        modifier =
            Modifier.onPreviewKeyEvent(
                remember(cursor, scope, grid, targets) {
                    avatarPickerScreenKeyHandler(cursor = cursor, scope = scope, move = move, grid = grid, targets = targets)
                }
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 31 cells fill five rows of 6 plus one cell, so indexes run 0..30 and targets needs at
        // least 31 entries.
        items(31, key = { it }) { index ->
            avatarPickerCell(
                targets = targets,
                profile = profile,
                viewModel = viewModel,
                cursor = cursor,
                index = index,
            )
        }
    }
}
