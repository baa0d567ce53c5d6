/*
 * Measures download speed and latency against an HTTP speed-test endpoint on the IO dispatcher. It
 * times three empty requests for latency, then downloads larger and larger bodies, adding up bytes
 * and elapsed nanoseconds across the steps. It stops when the sizes run out, a 12-second deadline
 * passes or one transfer takes over 8 seconds. The totals give the throughput in the returned
 * ConnectionResult.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.SourceType
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object ConnectionProbe {
    suspend fun run(progress: suspend (String) -> Unit) = withContext(Dispatchers.IO) {
        // The setting brirotix.speedtest.base points the test at another server (a stand-in on this machine).
        val base = System.getProperty("brirotix.speedtest.base", "https://speed.cloudflare.com")
        val config = ConnectionConfig("speed-test", "Connection test", SourceType.M3U, base)
        // Median of three empty-request round trips, in milliseconds
        val latency = List(3) {
            val started = System.nanoTime()
            SafeNetwork.read(config, "$base/__down?bytes=0", 1024) { it.readBytes() }
            (System.nanoTime() - started) / 1_000_000
        }.sorted()[1]
        var bytes = 0L; var elapsed = 0L
        // The deadline is checked only before a step starts, so the last transfer can run past it.
        val deadline = System.nanoTime() + 12_000_000_000L
        for (size in listOf(512 * 1024, 2 * 1024 * 1024, 8 * 1024 * 1024, 32 * 1024 * 1024)) {
            coroutineContext.ensureActive()
            if (System.nanoTime() > deadline) break
            // Reports what has already arrived, so the first step shows 0 MB.
            progress("${(bytes / 1024.0 / 1024.0).roundToInt()} MB")
            val started = System.nanoTime()
            bytes += SafeNetwork.read(config, "$base/__down?bytes=$size", size.toLong() + 1024) { input ->
                val buffer = ByteArray(32 * 1024)
                var total = 0L
                while (true) { val read = input.read(buffer); if (read < 0) break; total += read }
                total
            }
            val duration = System.nanoTime() - started
            elapsed += duration
            // Stop growing the download once a single transfer takes too long
            if (duration > 8_000_000_000L) break
        }
        require(bytes > 0 && elapsed > 0)
        // Gives megabits per second: 10,485,760 bytes over 2 s is 83,886,080 bits / 2 / 1e6, about
        // 41.9.
        ConnectionResult(bytes * 8.0 / (elapsed / 1_000_000_000.0) / 1e6, latency, bytes)
    }
}
