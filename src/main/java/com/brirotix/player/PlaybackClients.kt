/*
 * Builds a playback client from the source's network client with the overall call timeout disabled
 * (zero). Live streams also get a 5 second connect and 15 second read timeout.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object PlaybackClients {
    fun create(
        config: ConnectionConfig,
        live: Boolean,
    ): OkHttpClient = SafeNetwork.client(config)
        .newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .apply {
            if (live) {
                connectTimeout(5, TimeUnit.SECONDS)
                readTimeout(15, TimeUnit.SECONDS)
            }
        }
        .build()
}
