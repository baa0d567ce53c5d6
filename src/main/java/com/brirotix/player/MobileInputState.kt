/*
 * Holds a volatile closed flag, a retained flag and an optional editor server.
 */
package com.brirotix.player

import com.brirotix.player.domain.MobileEditorServer

internal class MobileInputState {
    @Volatile var closed = false
    var retained = false
    var server: MobileEditorServer? = null
}
