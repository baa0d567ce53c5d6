// Stand-in for LibVLC's native engine (libvlc.so, libvlcjni.so), which Robolectric can't load:
// Robolectric shadows for the native side of org.videolan.libvlc's LibVLC and MediaPlayer
// (robolectric.properties instruments that package and names these shadows; the other native
// calls return nothing). On play the player opens the media's URL; if it answers with data it
// reports Playing and a video output and keeps its clock, else EncounteredError. Pause, stop and
// seek work on that clock. It decodes and draws nothing: its video window attaches no views.
package com.brirotix.player.stubs

import android.net.Uri
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout
import java.net.HttpURLConnection
import java.net.URL

object LibVlcStandIn {
    @Implements(className = "org.videolan.libvlc.LibVLC", isInAndroidSdk = false)
    class Core {
        companion object {
            @JvmStatic @Implementation fun loadLibraries() = Unit
        }
    }

    @Implements(className = "org.videolan.libvlc.AWindow", isInAndroidSdk = false)
    class Window {
        @Implementation fun attachViews(listener: IVLCVout.OnNewVideoLayoutListener?) = Unit
        @Implementation fun detachViews() = Unit
    }

    @Implements(className = "org.videolan.libvlc.MediaPlayer", isInAndroidSdk = false)
    class Player {
        @RealObject lateinit var real: Any
        private var uri: Uri? = null
        @Volatile private var playing = false
        private var opened = false
        private var base = 0L
        private var since = 0L

        @Implementation fun nativeSetMedia(media: IMedia?) { uri = media?.uri; opened = false; base = 0L }

        @Implementation fun nativePlay() {
            if (opened) return start()
            val target = uri?.toString()
            Thread {
                val ok = target != null && runCatching {
                    (URL(target).openConnection() as HttpURLConnection).run {
                        connectTimeout = 5_000; readTimeout = 5_000
                        try { responseCode in 200..299 && inputStream.read() >= 0 } finally { disconnect() }
                    }
                }.getOrDefault(false)
                if (!ok) return@Thread event(EncounteredError)
                opened = true
                start()
                event(Vout, 1)
            }.start()
        }

        private fun start() { since = SystemClock.elapsedRealtime(); playing = true; event(Playing) }

        @Implementation fun pause() { if (playing) { base = getTime(); playing = false; event(Paused) } }
        @Implementation fun nativeStop() { base = getTime(); playing = false; event(Stopped) }
        @Implementation fun isPlaying() = playing
        @Implementation fun getTime() = if (playing) base + SystemClock.elapsedRealtime() - since else base
        @Implementation fun getLength() = 0L
        @Implementation fun nativeSetTime(time: Long, fast: Boolean): Long { base = time; since = SystemClock.elapsedRealtime(); return time }

        // The engine's events reach the app the way libvlc's native side sends them.
        private fun event(type: Int, count: Long = 0) = ReflectionHelpers.callInstanceMethod<Unit>(
            real.javaClass.superclass, real, "dispatchEventFromNative", from(Int::class.javaPrimitiveType, type),
            from(Long::class.javaPrimitiveType, count), from(Long::class.javaPrimitiveType, 0L),
            from(Float::class.javaPrimitiveType, 0f), from(String::class.java, null),
        )

        private companion object {
            const val Playing = 260; const val Paused = 261; const val Stopped = 262
            const val EncounteredError = 266; const val Vout = 274
        }
    }
}
