/*
 * Keeps one group string per entry in maps nested by source id, then media kind, then item id, and
 * shows the same data as a read-only map keyed "sourceId|kind|id". add and groupOf use the nested
 * maps directly, get parses a key back into its three levels, and entries flattens them lazily.
 * The shared total counter serves as the size of both the map and its entry set.
 */
package com.brirotix.player.domain

class MemberGroups : AbstractMap<String, String>() {

    private val sources = mutableMapOf<String, MutableMap<MediaKind, MutableMap<String, String>>>()
    private var total = 0

    fun add(entry: Entry, group: String) {
        val rows = sources.getOrPut(entry.item.sourceId) { mutableMapOf() }
            .getOrPut(entry.item.kind) { HashMap() }
        // put returns the previous group, so re-adding an existing id replaces its group without
        // raising the count.
        if (rows.put(entry.item.id, group) == null) total += 1
    }

    fun groupOf(entry: Entry): String? =
        sources[entry.item.sourceId]?.get(entry.item.kind)?.get(entry.item.id)

    override val size: Int get() = total

    // Keys have the form "sourceId|kind|id".
    override fun get(key: String): String? {
        val separator = key.indexOf('|')
        if (separator < 0) return null
        // The kind sits between the first two bars and the id is the rest, so "s1|VIDEO|a|b" gives
        // source s1, kind VIDEO, id "a|b".
        val kindSeparator = key.indexOf('|', separator + 1)
        if (kindSeparator < 0) return null
        val kind = MediaKind.entries.firstOrNull {
            it.name == key.substring(separator + 1, kindSeparator)
        } ?: return null
        return sources[key.substring(0, separator)]?.get(kind)?.get(key.substring(kindSeparator + 1))
    }

    override val entries: Set<Map.Entry<String, String>> get() = object : AbstractSet<Map.Entry<String, String>>() {
        override val size: Int get() = total
        // The sequence reads the live maps on each iteration rather than a snapshot.
        override fun iterator(): Iterator<Map.Entry<String, String>> = sequence {
            for ((sourceId, byKind) in sources) {
                for ((kind, byId) in byKind) {
                    for ((id, group) in byId) yield(
                        java.util.AbstractMap.SimpleImmutableEntry("$sourceId|$kind|$id", group),
                    )
                }
            }
        }.iterator()
    }
}
