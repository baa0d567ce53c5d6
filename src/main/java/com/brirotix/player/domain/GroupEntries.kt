/*
 * Presents a map of content groups as a read-only map from each group key to that group's entry,
 * reading the groups map anew on each access instead of copying it.
 */
package com.brirotix.player.domain

class GroupEntries(private val groups: Map<String, ContentGroup>) : AbstractMap<String, Entry>() {
    override val size: Int
        get() = groups.size

    override fun get(key: String): com.brirotix.player.domain.Entry? = groups[key]?.entry

    override val entries: Set<Map.Entry<String, com.brirotix.player.domain.Entry>>
        get() = object : AbstractSet<Map.Entry<String, com.brirotix.player.domain.Entry>>() {
            override val size: Int
                get() = groups.size

            // Each iteration builds fresh immutable key and entry pairs from the current groups.
            override fun iterator(): Iterator<Map.Entry<String, com.brirotix.player.domain.Entry>> =
                groups.asSequence()
                    .map { (key, group) -> java.util.AbstractMap.SimpleImmutableEntry(key, group.entry) }
                    .iterator()
        }
}
