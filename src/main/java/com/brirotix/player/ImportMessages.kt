/*
 * Maps known Spanish import-progress phrases to the active language through tr, and returns any
 * other text unchanged.
 */
package com.brirotix.player

/**
 * Matches the exact Spanish string, including the single ellipsis character, so other wording
 * falls to else and is shown as given.
 */
fun DemoViewModel.importPhase(value: String): String = when (value) {
    "Descargando películas…" -> tr(es = "Descargando películas…", en = "Downloading movies…")
    "Importando películas…" -> tr(es = "Importando películas…", en = "Importing movies…")
    "Importando TV…" -> tr(es = "Importando TV…", en = "Importing live TV…")
    "Descargando TV…" -> tr(es = "Descargando TV…", en = "Downloading live TV…")
    "Importando series…" -> tr(es = "Importando series…", en = "Importing series…")
    "Descargando lista M3U…" -> tr(es = "Descargando lista M3U…", en = "Downloading M3U playlist…")
    "Guardando catálogo local" -> tr(es = "Guardando catálogo local", en = "Saving local catalog")
    "Comprobando cuenta…" -> tr(es = "Comprobando cuenta…", en = "Checking account…")
    "Descargando series…" -> tr(es = "Descargando series…", en = "Downloading series…")
    else -> value
}
