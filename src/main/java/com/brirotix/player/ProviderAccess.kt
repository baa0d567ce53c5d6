/*
 * Checks on the IO dispatcher that a provider connection answers as expected, after validating the
 * server URL. Xtream sources need a username and password, then the API response is parsed into an
 * account. Other sources only have their first line checked for an M3U header and always yield
 * null, so null means a non-Xtream source passed. A failed require throws IllegalArgumentException
 * with its message.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.ProviderAccount
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.SourceType
import com.brirotix.player.domain.XtreamParser
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProviderAccess {
    suspend fun validate(config: ConnectionConfig): ProviderAccount? = withContext(Dispatchers.IO) {
        ProviderUrls.validate(config.server)
        when (config.type) {
            SourceType.XTREAM -> {
                require(config.username.isNotBlank() && config.password.isNotBlank()) {
                    "Faltan usuario o contraseña Xtream."
                }
                val url = ProviderUrls.api(config)
                // 2L shl 20 caps the response at 2,097,152 bytes, 2 MiB.
                XtreamParser.account(SafeNetwork.text(config, url, 2L shl 20))
            }
            else -> {
                SafeNetwork.read(config, config.server) { input ->
                    val reader = InputStreamReader(input, Charsets.UTF_8)
                    // Reads only the first line, capped at 64 KiB
                    val line = StringBuilder()
                    while (line.length < 64 * 1024) {
                        val c = reader.read()
                        // End of stream before any newline keeps the text read so far.
                        if (c < 0 || c == '\n'.code) break
                        line.append(c.toChar())
                    }
                    val header = line.toString()
                    require(header.trim().trimStart('\uFEFF').startsWith("#EXTM3U")) {
                        "La dirección no devolvió una lista M3U válida."
                    }
                }
                null
            }
        }
    }
}
