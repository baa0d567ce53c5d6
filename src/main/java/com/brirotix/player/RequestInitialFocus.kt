/*
 * Requests focus only when initial is true, swallowing any exception the request throws.
 */
package com.brirotix.player

import androidx.compose.ui.focus.FocusRequester

internal fun requestInitialFocus(initial: Boolean, focus: FocusRequester) {
    if (initial) runCatching(focus::requestFocus)
}
