/*
 * Checks whether a value is Media3's HTTP invalid-response-code exception.
 */
package com.brirotix.player

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseCodeFilter {
    /**
     * Null or any other type returns false.
     */
    operator fun invoke(it: Any?) = it is HttpDataSource.InvalidResponseCodeException
}
