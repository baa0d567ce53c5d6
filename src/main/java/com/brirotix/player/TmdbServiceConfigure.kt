/*
 * Checks a TMDB key by its format and by a live configuration request, then stores the trimmed key
 * and the https image base on the service.
 */
package com.brirotix.player

import com.brirotix.player.domain.ProviderUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TmdbService.configureKey(key: String) = withContext(Dispatchers.IO) {
    require(key.trim().matches(Regex("[A-Za-z0-9._-]{20,2048}"))) {
        "La clave o token TMDB no tiene un formato válido."
    }
    val configuration = json("configuration", key.trim())
    val base = configuration.getJSONObject("images").getString("secure_base_url")
    require(ProviderUrls.validate(base).scheme == "https") { "TMDB no devolvió una configuración de imágenes segura." }
    imageBase = base
    vault.put("tmdb.key", key.trim())
    // This runs only after both checks pass, so a failing require or request leaves the old key
    // and state in place.
    attempted.clear()
}
