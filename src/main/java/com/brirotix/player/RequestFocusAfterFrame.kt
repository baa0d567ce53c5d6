/*
 * Suspends until the next frame, then focuses the first requester; an empty list throws
 * NoSuchElementException.
 */
package com.brirotix.player

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusAfterFrame(requests: List<FocusRequester>) {
    withFrameNanos { }
    requests.first().requestFocus()
}
