package com.brirotix.player

import java.util.LinkedHashMap

// Access-ordered in-memory cache that drops the least recently used person beyond 60 entries.
internal class PeopleMap :
    LinkedHashMap<String, TmdbService.Person>(32, 0.75f, true) {

    /**
     * Access order comes from the third constructor argument, so reads also count as use. This
     * check runs after each insert, so the map briefly holds 61 entries.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TmdbService.Person>?) = size > 60
}
