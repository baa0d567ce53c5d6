/*
 * Poster loading state: an optional bitmap plus a flag marking completion.
 */
package com.brirotix.player

import android.graphics.Bitmap

internal data class PosterState(val bitmap: Bitmap? = null, val done: Boolean = false)
