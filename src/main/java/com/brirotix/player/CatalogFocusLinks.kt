package com.brirotix.player

import androidx.compose.ui.focus.FocusRequester
import com.brirotix.player.domain.MediaKind

internal class CatalogFocusLinks {
    var row: FocusRequester? = null
    val preview = FocusRequester()

    // Falls back to the selected catalog card when the row is missing or its focus request throws.
    fun back(vm: DemoViewModel, kind: MediaKind) {
        // The `!= true` check makes a null row fall back the same way as a failed request.
        if (row?.let { runCatching { it.requestFocus() }.isSuccess } != true) {
            vm.focusSelectedCatalog(kind)
        }
    }
}
