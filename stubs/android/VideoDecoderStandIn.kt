// Stand-in for the device's video decoder, which Robolectric lacks: registers an H.264 decoder
// (the codec of the provider stand-in's media and the intro clips) with Robolectric's
// MediaCodecList and MediaCodec shadows. It hands each access unit on as its output frame
// unchanged, so that Media3's MediaCodecVideoRenderer runs its codec and the player reaches the
// playing state; no picture is drawn. The tests and the start command install it with
// VideoDecoderStandIn.install(). Display, named in robolectric.properties, stands in for the
// screen's surfaces: each SurfaceView's holder hands out a valid Surface (an ImageReader's, valid
// in both of Robolectric's graphics modes), as a shown view's does on a device, so that the
// decoder's frames are rendered to it.
package com.brirotix.player.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.graphics.Rect
import android.graphics.PixelFormat
import android.media.ImageReader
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

object VideoDecoderStandIn {
    private const val NAME = "standin.video.avc"

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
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
    }
}
