/*
 * Tracks the video format and decoder a player uses, and flags playback that plays on without ever
 * showing a frame. It also lets a retry push the decoder that was in use to the back of the
 * decoder list. The analytics callbacks fill the format and decoder fields, and sample is polled
 * to time the wait for a first frame. Call preferAlternative before begin so the avoided decoder
 * carries into the next start.
 */
package com.brirotix.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference

class VideoCompatibility : AnalyticsListener {

    var format: Format? by mutableStateOf(null)
        private set

    var decoder: String? by mutableStateOf(null)
        private set

    var missingImage by mutableStateOf(false)
        private set

    /**
     * Volatile because the codec selector reads it on the player's playback thread when a decoder
     * is chosen.
     */
    @Volatile
    private var avoid: String? = null
    private var output: WeakReference<PlayerView?> = WeakReference(null)

    private var firstFrame = false
    private var keepAlternative = false
    /**
     * Zero means no stall is being timed; otherwise it holds the elapsedRealtime value when the
     * current stall window began.
     */
    private var waitingSince = 0L

    /**
     * sortedBy on a Boolean puts false before true and keeps the original order within each group.
     * With fallback enabled, the avoided decoder stays usable as a last resort.
     */
    fun renderers(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context).setEnableDecoderFallback(true).setMediaCodecSelector { m, s, t ->
            // The decoder to avoid is moved to the end of the list.
            MediaCodecSelector.DEFAULT.getDecoderInfos(m, s, t)
                .sortedBy { it.name == avoid }
        }

    fun begin() {
        // The flag is used up here, so avoid survives only the first begin after preferAlternative
        // and is cleared by the one after that.
        if (!keepAlternative) avoid = null
        keepAlternative = false
        format = null
        decoder = null
        firstFrame = false
        waitingSince = 0L
        missingImage = false
    }

    fun preferAlternative() {
        // If no decoder has initialized yet, avoid becomes null and nothing is pushed back.
        avoid = decoder
        keepAlternative = true
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        decoder = decoderName
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        this.format = format
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        firstFrame = true
        missingImage = false
        waitingSince = 0L
    }

    fun attach(view: PlayerView, player: ExoPlayer) {
        val old = output.get()
        // Rebinding is needed when the view changed or the view's player was replaced;
        // switchTargetView moves output from the old view to the new one.
        if (old != view || view.player != player) {
            PlayerView.switchTargetView(player, old, view)
            output = WeakReference(view)
        }
    }

    fun detach(view: PlayerView) {
        view.player = null
        // Only clears the reference when it points at this view, so detaching a stale view keeps
        // the current one.
        if (output.get() === view) output.clear()
    }

    fun sample(player: ExoPlayer, eligible: Boolean, surfaceReady: Boolean): Boolean {
        // Any failed condition resets the timer, so the 15 seconds must pass without a break
        // across calls. Once missingImage is set, later calls return false, so this returns true
        // once per stall.
        if (firstFrame || missingImage || !eligible || !surfaceReady || player.playbackState != Player.STATE_READY || !player.isPlaying) {
            waitingSince = 0L
            return false
        }

        val now = SystemClock.elapsedRealtime()
        if (waitingSince == 0L) waitingSince = now
        // Example: the first qualifying call at 0 ms starts the timer; a call at 14 999 ms returns
        // false, and one at 15 000 ms pauses.
        if (now - waitingSince < 15_000L) return false

        missingImage = true
        player.pause()
        return true
    }

    fun detail(): String {
        val mime = format?.sampleMimeType?.takeIf { it.matches(Regex("video/[a-zA-Z0-9.+-]{1,40}")) }
        val codecs = format?.codecs?.takeIf { it.matches(Regex("[A-Za-z0-9.,_-]{1,100}")) }
        val size = format?.takeIf { it.width > 0 && it.height > 0 }?.let { "${it.width}×${it.height}" }
        val name = decoder?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,100}")) }
        // Size alone is not enough: a format with only 1920×1080 and no accepted mime, codecs or
        // name gives "".
        if (mime == null && codecs == null && name == null) return ""
        return listOfNotNull(mime, codecs, size, name).joinToString(" · ")
    }
}
