// Stand-in for the device's video decoder, which Robolectric lacks: registers an H.264 decoder
// (the codec of the provider stand-in's media and the intro clips) with Robolectric's
// MediaCodecList and MediaCodec shadows. It hands each access unit on as its output frame
// unchanged, so that Media3's MediaCodecVideoRenderer runs its codec and the player reaches the
// playing state; no picture is drawn. The tests and the start command install it with
// VideoDecoderStandIn.install().
package com.brirotix.player.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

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
}
