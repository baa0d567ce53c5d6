/*
 * Keeps a weak reference to the view showing video and grabs a small thumbnail of its current
 * frame. capture fits the frame within 320×180. It reads SurfaceView pixels through PixelCopy and
 * TextureView pixels through getBitmap. A result with no bright sample point is dropped. The
 * copying flag makes a capture that starts while another is running return null.
 */
package com.brirotix.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class VideoFrames {

    private var surface: WeakReference<View?> = WeakReference(null)
    private var copying = false

    fun attach(view: View) {
        surface = WeakReference(view)
    }

    fun detach(view: View) {
        if (surface.get() === view) surface.clear()
    }

    fun ready(): Boolean {
        val view = surface.get() ?: return false
        // SurfaceView needs a valid holder surface and TextureView needs an available texture;
        // other views only need to be shown.
        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return false
        return when (view) {
            is SurfaceView -> view.holder.surface?.isValid == true
            is TextureView -> view.isAvailable
            else -> view.isShown
        }
    }

    suspend fun capture(): Bitmap? {
        val view = surface.get() ?: return null
        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0 || copying) return null
        copying = true
        return try {
            val ratio = view.width.toDouble() / view.height
            // Example: 1000×1000 has ratio 1, giving 180×180; 2400×1000 has ratio 2.4, giving
            // 320×133.
            val width = if (ratio >= 16.0 / 9.0) 320 else (180 * ratio).toInt().coerceAtLeast(1)
            val height = if (ratio >= 16.0 / 9.0) (320 / ratio).toInt().coerceAtLeast(1) else 180
            when (view) {
                is SurfaceView -> if (view.holder.surface?.isValid == true) captureSurface(view, width, height) else null
                is TextureView -> if (view.isAvailable) view.getBitmap(width, height) else null
                else -> null
            }?.takeIf { it.hasBrightPixel() }
        } catch (_: Exception) {
            // Any failure while reading pixels gives null rather than an exception.
            null
        } finally {
            // Runs even on failure or cancellation, so later captures are not blocked.
            copying = false
        }
    }

    private suspend fun captureSurface(view: SurfaceView, width: Int, height: Int): Bitmap? =
        withTimeoutOrNull(700L) {
            suspendCancellableCoroutine { continuation ->
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                try {
                    PixelCopy.request(view, bitmap, { result ->
                        if (continuation.isActive) continuation.resume(if (result == PixelCopy.SUCCESS) bitmap else null)
                    }, Handler(Looper.getMainLooper()))
                } catch (_: Exception) {
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }

    // Samples six points on the diagonal; a frame that is black everywhere is rejected.
    private fun Bitmap.hasBrightPixel(): Boolean = (1..6).any { index ->
        val x = (width * index / 7).coerceAtMost(width - 1)
        val y = (height * index / 7).coerceAtMost(height - 1)
        // The shifts extract red, green and blue and ignore alpha. A point counts as bright only
        // if their sum exceeds 30, so a (10,10,10) pixel summing to 30 does not.
        val color = getPixel(x, y)
        ((color shr 16 and 0xFF) + (color shr 8 and 0xFF) + (color and 0xFF)) > 30
    }
}
