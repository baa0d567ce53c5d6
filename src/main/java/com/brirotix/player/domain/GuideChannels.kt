/*
 * Indexes channel entries by guide or provider id and by normalized titles and aliases, then
 * resolves a requested channel to the entry keys it identifies. An id match is tried first. Then
 * exact normalized labels are tried, and then labels with quality tags and punctuation stripped. A
 * name step succeeds only if it yields exactly one key. Labels given to declare shape later
 * resolve calls.
 */
package com.brirotix.player.domain

class GuideChannels(entries: List<Entry>) {
    private val rows = entries.filter { it.item.kind == MediaKind.CHANNEL }
    /**
     * Each name index maps a token to entry keys; several entries may share a token.
     */
    private val ids = HashMap<String, MutableSet<String>>()
    private val names = HashMap<String, MutableSet<String>>()
    private val plainNames = HashMap<String, MutableSet<String>>()
    private val declarations = HashMap<String, MutableSet<String>>()
    private val definitions = HashMap<String, Set<String>>()

    init {
        rows.forEach { row ->
            val key = key(row)
            listOfNotNull(validId(row.epgId), row.providerId).forEach { raw ->
                ids.getOrPut(id(raw)) { mutableSetOf() }.add(key)
            }
            (listOf(row.item.title) + row.item.aliases).forEach { raw ->
                names.getOrPut(name(raw)) { mutableSetOf() }.add(key)
                plainNames.getOrPut(plain(raw)) { mutableSetOf() }.add(key)
            }
        }
    }

    /**
     * Redeclaring replaces the definition, but earlier labels stay in declarations and still count
     * as claimed by this channel.
     */
    fun declare(channel: String, labels: List<String>) {
        val normalized = labels.map(::name).filter(String::isNotEmpty).toSet()
        definitions[id(channel)] = normalized
        normalized.forEach { declarations.getOrPut(it) { mutableSetOf() }.add(id(channel)) }
    }

    fun resolve(channel: String): Set<String> {
        val token = id(channel)
        // An id match returns every key for it without any uniqueness check.
        ids[token]?.let { return it }
        val labels = definitions[token].orEmpty() + name(channel)
        // A label is usable only if no channel, or only the requested one, has declared it.
        fun declared(label: String) = declarations[label].orEmpty().let { it.isEmpty() || (it.size == 1 && token in it) }
        // Names that map to several keys are dropped; for example, labels "bbc one" and "bbc 1"
        // both mapping to key K give {K}, but mapping to K1 and K2 falls through.
        labels.filter(::declared).mapNotNull { names[it]?.singleOrNull() }.toSet().takeIf { it.size == 1 }?.let { return it }
        // Falls back to names with quality tags and other non-alphanumeric characters stripped.
        return labels.filter(::declared).mapNotNull { plainNames[plain(it)]?.singleOrNull() }.toSet()
            .takeIf { it.size == 1 } ?: emptySet()
    }

    private fun plain(value: String) = name(value)
        .replace(quality, " ")
        .replace(Regex("""[^a-z0-9]+"""), " ")
        .trim()

    private fun id(raw: String) = raw.trim().lowercase()
    private fun name(raw: String) = CatalogSearch.normalize(raw)

    companion object {
        private val placeholders = setOf("", "0", "null", "none", "n/a", "na", "unknown", "undefined", "-")
        // Matches quality tags only as whole tokens.
        private val quality = Regex("""(^|[^a-z0-9])(sd|hd|fhd|uhd|4k|h265|hevc)(?=$|[^a-z0-9])""")

        fun validId(value: String?) = value?.trim()?.takeIf { it.lowercase() !in placeholders }
        // Without a usable epg id, the key is built from the provider id, or else the item id.
        fun key(e: Entry) = validId(e.epgId) ?: "@stream:${e.providerId ?: e.item.id}"
    }
}
