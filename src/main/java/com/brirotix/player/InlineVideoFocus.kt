package com.brirotix.player

import android.view.ViewGroup

/**
 * Keeps focus out of this view group and its children on every page except
 * the player and the intro.
 */
fun ViewGroup.blockInlineVideoFocus(page: Page) {
    // Focus is only ever disabled here; nothing restores it when the page changes.
    if (page !in listOf(Page.PLAYER, Page.INTRO)) {
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
}
