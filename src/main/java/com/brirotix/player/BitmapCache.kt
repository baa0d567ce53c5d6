package com.brirotix.player

import android.graphics.Bitmap
import android.util.LruCache

/** Decoded images in memory, bounded by their size in bytes. */
internal class BitmapCache : LruCache<String, Bitmap>(32 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}
