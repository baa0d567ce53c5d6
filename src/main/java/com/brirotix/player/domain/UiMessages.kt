/*
 * Translates UI strings passed as Spanish and English pairs: the two Spanish variants are derived
 * from the Spanish text by word swaps, and every other language is looked up by its English text.
 * Per-code regional overrides are checked before the shared arrays, whose slots follow the
 * languages order. Keys holding {n} placeholders become templates, so English strings with
 * filled-in values still find their translation.
 */
package com.brirotix.player.domain

import org.json.JSONObject

class UiMessages(json: String, regionalJson: String = "{}") {
    private val regions = JSONObject(regionalJson).let { root ->
        root.keys().asSequence().associateWith { code ->
            val values = root.getJSONObject(code)
            values.keys().asSequence().associateWith(values::getString)
        }
    }
    /**
     * Position in this list is the slot in each messages array; codes whose base is absent, such
     * as en, give -1, which getOrNull turns into no match.
     */
    private val languages = listOf("pt", "de", "fr", "it", "nl", "ar", "tr")
    private val messages = JSONObject(json).let { root ->
        root.keys().asSequence().associateWith { key ->
            val array = root.getJSONArray(key)
            (0 until array.length()).map(array::getString)
        }
    }
    private data class Template(val key: String, val pattern: Regex, val indexes: List<Int>)
    private val placeholder = Regex("\\{([0-9]+)\\}")

    // Keys containing {n} placeholders become regexes that capture the placeholder values.
    private val templates = messages.keys.filter(placeholder::containsMatchIn).map { key ->
        val tokens = placeholder.findAll(key).toList()
        /**
         * For the key "Season {1} of {0}" the pattern captures two lazy groups and indexes becomes
         * [1, 0], recording which placeholder each group fills.
         */
        var cursor = 0
        val pattern = buildString {
            append('^')
            tokens.forEach { token ->
                append(Regex.escape(key.substring(cursor, token.range.first)))
                append("(.*?)")
                cursor = token.range.last + 1
            }
            append(Regex.escape(key.substring(cursor)))
            append('$')
        }
        Template(key, Regex(pattern, RegexOption.DOT_MATCHES_ALL), tokens.map { it.groupValues[1].toInt() })
    }

    fun translate(language: String, es: String, en: String): String {
        val code = UiLanguages.code(language)
        if (code == "es-419") {
            return es.replace("TV en directo", "TV en vivo").replace("con el mando", "con el control remoto")
        }
        if (code == "es-ES") {
            return es.replace("celular", "móvil").replace("control remoto", "mando")
        }
        val index = languages.indexOf(code.substringBefore('-'))
        // A regional entry for the full code wins over the shared array.
        regions[code]?.get(en)?.let { return it }
        messages[en]?.getOrNull(index)?.let { return it }
        // The first template whose pattern matches the whole English string supplies the localized
        // text; each {n} in it receives the value captured for n, or an empty string if the key
        // had no such placeholder.
        templates.firstNotNullOfOrNull { template ->
            val match = template.pattern.matchEntire(en) ?: return@firstNotNullOfOrNull null
            val localized = regions[code]?.get(template.key) ?: messages.getValue(template.key).getOrNull(index)
                ?: return@firstNotNullOfOrNull null
            val values = template.indexes.mapIndexed { i, number -> number to match.groupValues[i + 1] }.toMap()
            placeholder.replace(localized) { m -> values[m.groupValues[1].toInt()] ?: "" }
        }?.let { return it }
        return en
    }
}
