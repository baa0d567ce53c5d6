/*
 * Loads the UI translation and region tables from bundled assets once, when the instance is built,
 * then answers two-language text lookups and settles which UI language to use.
 */
package com.brirotix.player

import android.content.Context
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UiMessages

class AppStrings(context: Context) {
    private val messages: UiMessages = UiMessages(
        context.assets.open("ui/translations.json").bufferedReader(Charsets.UTF_8).use { it.readText() },
        context.assets.open("ui/regions.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
    )

    fun tr(language: String, es: String, en: String): String {
        return messages.translate(language, es, en)
    }

    /**
     * With nothing stored, the device's first locale picks the language; a stored value is
     * normalised by going through its code. Any result that differs from the stored value is saved
     * back, so later calls find it already settled.
     */
    fun resolve(repo: DemoRepository, context: Context): String {
        val stored = repo.setting("language", "")
        val language = if (stored.isBlank()) {
            val system = context.resources.configuration.locales[0]
            UiLanguages.fromDevice(system.language, system.country)
        } else {
            UiLanguages.name(UiLanguages.code(stored))
        }
        if (language != stored) repo.setting("language", language, true)
        return language
    }

}
