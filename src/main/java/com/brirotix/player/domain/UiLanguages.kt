/*
 * Maps the display names offered to users to locale codes and back, with American English as the
 * fallback in every direction; fromDevice goes from a device locale to a name, while code and tmdb
 * go from a stored name to a code.
 */
package com.brirotix.player.domain

object UiLanguages {
    /**
     * linkedMapOf keeps insertion order, so names lists the languages in exactly this order.
     */
    val options = linkedMapOf(
        "Español (Latinoamérica)" to "es-419",
        "Español (España)" to "es-ES",
        "English (United States)" to "en-US",
        "English (United Kingdom)" to "en-GB",
        "Português (Brasil)" to "pt-BR",
        "Português (Portugal)" to "pt-PT",
        "Deutsch" to "de-DE",
        "Français" to "fr-FR",
        "Italiano" to "it-IT",
        "Nederlands" to "nl-NL",
        "العربية" to "ar-SA",
        "Türkçe" to "tr-TR"
    )

    val names: List<String> get() = options.keys.toList()

    /**
     * Bare "Español" and "Português" map to the Latin American and Brazilian variants; any other
     * unknown name gets en-US.
     */
    fun code(name: String): String = options[name] ?: when (name) {
        "Español" -> "es-419"
        "Português" -> "pt-BR"
        else -> "en-US"
    }

    fun name(code: String): String =
        options.entries.firstOrNull { it.value == code }?.key ?: "English (United States)"

    /**
     * Country only splits es, en and pt, so "en" with "UK" gives en-GB, and any unlisted language
     * lands on English (United States).
     */
    fun fromDevice(language: String, country: String = ""): String {
        val code = when (language.lowercase()) {
            "es" -> if (country.equals("ES", true)) "es-ES" else "es-419"
            "en" -> if (country.equals("GB", true) || country.equals("UK", true)) "en-GB" else "en-US"
            "pt" -> if (country.equals("PT", true)) "pt-PT" else "pt-BR"
            "de" -> "de-DE"
            "fr" -> "fr-FR"
            "it" -> "it-IT"
            "nl" -> "nl-NL"
            "ar" -> "ar-SA"
            "tr" -> "tr-TR"
            else -> "en-US"
        }
        return name(code)
    }

    fun tmdb(name: String): String {
        val code = code(name)
        // es-419 is the only code that tmdb rewrites, turning it into es-MX.
        return if (code == "es-419") "es-MX" else code
    }
}
