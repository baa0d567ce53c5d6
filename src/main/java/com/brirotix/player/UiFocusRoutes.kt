/*
 * Lets D-pad handlers move focus by route id: composables register a focus request under an id
 * while composed, and verticalRoutes maps up and down presses to those ids.
 */
package com.brirotix.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

/** Registry of named focus requests that key handlers can jump to by id. */
class UiFocusRoutes {
    private val targets = mutableMapOf<String, () -> Unit>()

    fun bind(
        id: String,
        request: () -> Unit,
    ): () -> Unit {
        targets[id] = request
        // Removes the entry only if it still holds this request, so an older disposal cannot undo
        // a later bind under the same id.
        return { if (targets[id] == request) targets.remove(id) }
    }

    /**
     * Returns false when no target is bound or the request throws; the exception is swallowed.
     */
    fun request(id: String): Boolean = targets[id]?.let { target -> runCatching { target() }.isSuccess } ?: false
}

@Composable
internal fun BindFocusRoute(
    vm: DemoViewModel,
    id: String,
    request: () -> Unit,
) {
    val latest by rememberUpdatedState(request)
    DisposableEffect(vm, id) {
        // The bound wrapper reads latest, so the registration stays unchanged across
        // recompositions yet calls the newest request.
        val remove = vm.focusRoutes.bind(id) { latest() }
        onDispose(remove)
    }
}

internal fun Modifier.verticalRoutes(
    vm: DemoViewModel,
    up: String? = null,
    down: String? = null,
): Modifier =
    onPreviewKeyEvent { key ->
        val native = key.nativeKeyEvent
        val target =
            when (native.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_UP -> up
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> down
                else -> null
            } ?: return@onPreviewKeyEvent false
        // Only the down event jumps, so one press moves once; it is consumed only when the jump
        // succeeds.
        if (native.action == AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent vm.focusRoutes.request(target)
        true
    }
