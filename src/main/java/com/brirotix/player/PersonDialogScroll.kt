/*
 * Scrolls the given lazy list by delta pixels, suspending until done.
 */
package com.brirotix.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun PersonDialogScroll(reading: LazyListState, delta: Float) {
    reading.scrollBy(delta)
}
