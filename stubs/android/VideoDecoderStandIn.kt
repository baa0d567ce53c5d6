// Stand-in for the device's video decoder, which Robolectric lacks: registers an H.264 decoder
// (the codec of the provider stand-in's media and the intro clips) with Robolectric's
// MediaCodecList and MediaCodec shadows. It hands each access unit on as its output frame
// unchanged, so that Media3's MediaCodecVideoRenderer runs its codec and the player reaches the
// playing state; its frames carry no pixels. The tests and the start command install it with
// VideoDecoderStandIn.install(). Display, named in robolectric.properties, stands in for the
// screen's surfaces: each SurfaceView's holder hands out a valid Surface (an ImageReader's, valid
// in both of Robolectric's graphics modes), as a shown view's does on a device, so that the
// decoder's frames are rendered to it; where the view is, a surface that a decoder renders to
// shows as a grey card with a light edge (the picture's place and size, as screenshots show it).
// Codec, also named there, is Robolectric's MediaCodec shadow noting the surface a decoder moves to.
package com.brirotix.player.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

object VideoDecoderStandIn {
    private const val NAME = "standin.video.avc"

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(100_000, 100_000, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) { surface?.let(outputs::add) }
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
        }))
    }

    /** The surfaces that a decoder renders its frames to (given at configure or by setOutputSurface). */
    private val outputs: MutableSet<Surface> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Robolectric's MediaCodec shadow, which also notes the surface that a decoder is moved to. */
    @Implements(MediaCodec::class)
    class Codec : ShadowMediaCodec() {
        @Implementation protected fun native_setSurface(surface: Surface) { outputs += surface }
    }

    @Implements(SurfaceView::class)
    class Display : ShadowSurfaceView() {
        private val screen: Surface by lazy { ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2).surface }
        private val display: SurfaceHolder by lazy {
            object : SurfaceHolder by fakeSurfaceHolder {
                override fun getSurface(): Surface = screen
                override fun getSurfaceFrame() = Rect(0, 0, 1920, 1080)
            }
        }

        @Implementation public override fun getHolder(): SurfaceHolder = display

        // Where the view is, the screen shows the picture of a surface that a decoder renders to; the
        // stand-in's frames carry no pixels, so the picture is a grey card with a light edge.
        @Implementation protected fun dispatchDraw(canvas: Canvas) {
            if (screen !in outputs) return
            canvas.drawRect(0f, 0f, realView.width.toFloat(), realView.height.toFloat(), Paint().apply { color = Color.GRAY })
            canvas.drawRect(0f, 0f, realView.width.toFloat(), realView.height.toFloat(), Paint().apply { color = Color.LTGRAY; style = Paint.Style.STROKE; strokeWidth = 8f })
        }
    }
}
