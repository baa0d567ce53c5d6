/*
 * Classifies channels and guide programmes by sport and merges programme rows into sport events.
 * Text is normalised through CatalogSearch and then matched against word-boundary regexes. The
 * per-sport alternations pick a specific sport, while the broadcaster pattern and generic sports
 * words only mark a channel as sports. channels groups catalogue groups by the sports of their
 * member channels. build filters rows by time, classifies each programme with a fallback to its
 * channel's sport, and merges rows that share sport, title and start.
 */
package com.brirotix.player.domain

import java.time.Instant
import java.util.IdentityHashMap

/**
 * Detects sports-oriented channels and programmes.
 */
object SportsAgenda {
    /**
     * Insertion order matters: sport returns the first sport whose terms match, so text with both
     * "nba" and "futbol" yields FOOTBALL.
     */
    private val terms = linkedMapOf(
        Sport.FOOTBALL to listOf("futbol", "football", "soccer", "uefa", "fifa", "champions league", "premier league", "la liga", "libertadores"),
        Sport.BASKETBALL to listOf("baloncesto", "basquet", "basketball", "nba", "wnba", "euroleague"),
        Sport.TENNIS to listOf("tenis", "tennis", "atp", "wta", "wimbledon"),
        Sport.MOTOR to listOf("formula 1", "formula uno", "f1", "motogp", "nascar", "automovilismo", "motociclismo", "indycar", "rally"),
        Sport.BASEBALL to listOf("beisbol", "baseball", "mlb"),
        Sport.COMBAT to listOf("boxeo", "boxing", "ufc", "mma", "lucha libre"),
    )
    // Compile-once word-boundary patterns, one per alias.
    private val patterns = (terms.values.flatten() +
        listOf("sport", "sports", "deporte", "deportes", "espn", "fox sports"))
        .distinct()
        .associateWith { Regex("(^|[^a-z0-9])${Regex.escape(it)}([^a-z0-9]|$)") }

    // Each specific sport shares one compiled alternation of its terms.
    private val sportPatterns = terms.mapValues { (_, terms) ->
        Regex("(^|[^a-z0-9])(?:${terms.joinToString("|") { Regex.escape(it) }})([^a-z0-9]|$)")
    }

    /**
     * Only used to flag a channel as sports; it never selects a specific sport, so matches here
     * lead to OTHER.
     */
    private val channelPattern = Regex(
        // Known broadcaster families and generic sports words, anchored at word boundaries.
        "(^|[^a-z0-9])(?:espn[0-9+]*|bein(?:[ ._-]*sports?)?[0-9]*|fox[ ._-]*sports?[0-9]*|" +
            "tnt[ ._-]*sports?[0-9]*|sky[ ._-]*sports?[0-9]*|directv[ ._-]*sports?[0-9]*|" +
            "d[ ._-]*sports?[0-9]*|tyc[ ._-]*sports?|win[ ._-]*sports?[+0-9]*|" +
            "movistar[ ._-]*(?:deportes?|liga|champions)|dazn[0-9]*|tudn|tdn|gol[ ._-]*play|goltv|sport[ ._-]*tv[0-9]*|" +
            "deportivos?|deportes?|desportos?|sports?[0-9]*|calcio|basquete)([^a-z0-9]|$)"
    )

    /** Whole-word match of [word] in the normalised [text]. */
    private fun match(text: String, word: String): Boolean = patterns.getValue(word).containsMatchIn(text)

    private fun sport(text: String): Sport? = sportPatterns.entries.firstOrNull { (_, regex) ->
        regex.containsMatchIn(text)
    }?.key

    /**
     * Non-channel items are never sports channels; otherwise a broadcaster or generic match, or
     * any specific sport term, is enough.
     */
    fun channel(e: Entry): Boolean {
        val i = e.item
        if (i.kind != MediaKind.CHANNEL) return false
        val t = CatalogSearch.normalize((i.categories + i.title).joinToString(" "))
        return channelPattern.containsMatchIn(t) || sport(t) != null
    }

    fun channelSport(e: Entry): Sport? {
        if (e.item.kind != MediaKind.CHANNEL) return null
        val text = CatalogSearch.normalize((e.item.categories + e.item.title).joinToString(" "))
        // A specific sport from the text wins; a channel that only matches the broadcaster pattern
        // or generic words gets OTHER, and anything else gets null.
        return sport(text) ?: Sport.OTHER.takeIf { channel(e) }
    }

    /** Classifies every group in one pass; the null key lists every group that
     * has any sports channel. [check] lets the caller stop a superseded scan. */
    fun channels(groups: Iterable<Entry>, members: (Entry) -> List<Entry>, check: () -> Unit = {}): Map<Sport?, List<Entry>> {
        val classified = groups.mapNotNull { group ->
            check()
            // The set collapses duplicate sports across members; groups with no sports channel are
            // dropped entirely.
            members(group).mapNotNull(::channelSport).toSet().takeIf { it.isNotEmpty() }?.let { group to it }
        }
        // Every Sport gets a key even when its list is empty, and the null key collects all
        // classified groups.
        return listOf<Sport?>(null).plus(Sport.entries).associateWith { sport ->
            classified.filter { sport == null || it.second.contains(sport) }.map { it.first }
        }
    }

    private fun classify(p: Programme, channelSport: Sport?): Sport? {
        val explicit = CatalogSearch.normalize((p.categories + p.title + p.description).joinToString(" "))
        // A specific sport in the programme text wins, generic words give OTHER, and only then
        // does the channel's sport apply.
        return sport(explicit)
            ?: if (listOf("sports", "deportes", "deporte").any { match(explicit, it) }) Sport.OTHER else channelSport
    }

    fun classify(programme: Programme, e: Entry): Sport? = classify(programme, channelSport(e))

    fun build(rows: Iterable<Pair<Entry, Programme>>, now: Instant, check: () -> Unit = {}): List<SportEvent> {
        data class Classified(val sport: Sport?, val title: String)

        // Rows that started more than 12 hours before now are ignored, as are rows already stopped
        // at or before now.
        val earliest = now.minusSeconds(43_200)
        val groups = linkedMapOf<String, MutableList<Pair<Entry, Programme>>>()
        val channelCache = hashMapOf<String, Sport?>()
        // Keyed by reference: two distinct EPG rows remain distinct even if
        // their fields happen to be equal.
        val programmeCache = IdentityHashMap<Programme, Classified>()
        var scanned = 0
        rows.forEach { (entry, programme) ->
            if (++scanned % 256 == 0) check()
            if (programme.stop != null && programme.stop <= now || programme.start < earliest) return@forEach
            val channelKey = ProfileRules.itemKey(entry)
            if (channelKey !in channelCache) channelCache[channelKey] = channelSport(entry)
            val normalised = programmeCache.getOrPut(programme) {
                // Passing null as the channel sport keeps this cached result independent of the
                // channel, so one programme shared by several entries is classified once.
                Classified(classify(programme, null), CatalogSearch.normalize(programme.title))
            }
            // Rows with neither a programme sport nor a channel sport are skipped.
            val sport = normalised.sport ?: channelCache[channelKey] ?: return@forEach
            // Titles that look like a fixture, such as "real madrid vs barcelona", merge across
            // channels at the same start. Short generic titles are anchored to their own channel
            // so that they stay separate.
            val specific = normalised.title.contains(" vs") || normalised.title.contains(" v ") || normalised.title.contains(" - ") || normalised.title.split(' ').size >= 5
            val siblingAnchor = if (specific) "" else "|${entry.item.sourceId}|${entry.epgId}|${entry.item.id}"
            val key = "$sport|${normalised.title}|${programme.start.epochSecond}$siblingAnchor"
            groups.getOrPut(key) { mutableListOf() }.add(entry to programme)
        }
        // The first row added to a group supplies the title, start and description, and the event
        // id is derived from the grouping key.
        return groups.map { (key, items) ->
            val representative = items.first().second
            SportEvent(
                ProviderUrls.stableId(key), Sport.valueOf(key.substringBefore('|')), representative.title, representative.start,
                // Earliest stop among the grouped rows.
                items.mapNotNull { it.second.stop }.minOrNull(), representative.description,
                items.map { it.first }.distinctBy(ProfileRules::itemKey)
            )
        }.sortedBy { it.start }
    }
}
