/*
 * An IOException whose message is safeMessage, with an optional status code.
 */
package com.brirotix.player

import java.io.IOException

class ProviderFailure(
    val safeMessage: String,
    val statusCode: Int? = null
) : IOException(safeMessage)
