package com.brirotix.player

import com.brirotix.player.domain.MobileEditorServer

/**
 * Petición de vinculación: el servidor descubierto, el ticket y el código.
 */
internal data class MobilePairRequest(val server: MobileEditorServer, val ticket: String, val code: String)
