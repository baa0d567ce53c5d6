/*
 * Merges catalog entries from several sources into content groups, one per detected identity, and
 * lets any member entry be traced back to its group. build makes two passes over the allowed
 * sources to pick a grouping key per entry: EPG identifiers are preferred for channels, and
 * normalized title plus year is used otherwise. It then applies profile visibility and the
 * optional source filter, and calls assemble to make each group's synthetic representative entry.
 * project applies another profile or filter to an already built library without redoing identity
 * detection, and returns the same instance when nothing changes. Each instance lazily caches a
 * search index and computes per-kind category and source counts when it is constructed.
 */
package com.brirotix.player.domain

import java.text.Normalizer

/**
 * groups maps a group id to its group. memberGroups maps member entries to the id of the group
 * holding them, including entries that are visible but excluded by a source filter.
 */
class UnifiedLibrary private constructor(
    val groups: Map<String, ContentGroup>,
    val memberGroups: Map<String, String>,
) {
    companion object {
        /**
         * Source id given to each representative that assemble creates; group() uses it to tell
         * representatives apart from raw members.
         */
        const val SOURCE = "@unified"
        val EMPTY = UnifiedLibrary(emptyMap(), emptyMap())

        /**
         * Matches a bracketed or parenthesized quality or language tag with its surrounding
         * spaces, such as " [HD] " or "(Latino)"; displayTitle replaces each match with one space.
         */
        private val decoration = Regex("(?i)\\s*[\\[(](?:4k|uhd|fhd|hd|sd|2160p|1080p|720p|480p|latino|español|castellano|english|dual|multi|sub|doblado)[\\])]\\s*")
        /**
         * Strips a quality word only at the very end of a title after a space, so "Canal Uno FHD"
         * becomes "Canal Uno".
         */
        private val trailingQuality = Regex("(?i)\\s+(?:4k|uhd|fhd|hd|sd|2160p|1080p|720p|480p)$")
        /**
         * Only a year from 1900 to 2099 inside parentheses or brackets counts; a bare 2021 in a
         * title is ignored.
         */
        private val yearPattern = Regex("""(?:\(|\[)(19\d{2}|20\d{2})(?:\)|\])""")
        private val spaces = Regex("\\s+")
        /**
         * The lookarounds stop tags embedded in words from matching, so "hdtv" or "720px" yield no
         * quality.
         */
        private val qualityPattern = Regex("""(?i)(?<![a-z0-9])(2160p|1080p|720p|480p|4k|uhd|fhd|hd|sd)(?![a-z0-9])""")
        /**
         * "español latino" is listed before "español", so a title containing the full phrase
         * returns it whole rather than only its first word.
         */
        private val audioPattern = Regex("""(?i)(?<![a-z])(español latino|latino|castellano|español|english|dual|multi)(?![a-z])""")
        /**
         * There are no word boundaries, and the separators in "director's cut" may be any single
         * character or none.
         */
        private val editionPattern = Regex(
            "(?i)extended|extendida|director.?s.?cut|montaje del director|" +
                "theatrical|teatral|uncut|sin censura"
        )

        /**
         * Channels get their cleaned display title passed through CatalogSearch.normalize. Other
         * kinds keep the trimmed title in NFC form, so composed and decomposed accents compare
         * equal.
         */
        fun title(entry: Entry): String = if (entry.item.kind == MediaKind.CHANNEL)
            CatalogSearch.normalize(displayTitle(entry))
        else
            Normalizer.normalize(displayTitle(entry), Normalizer.Form.NFC)

        /**
         * Uses the stored year only when it lies in 1900..2100, otherwise the first bracketed year
         * in the raw title; for example, a null year and the title "Dune (2021)" give 2021.
         */
        fun year(entry: Entry): Int? = entry.year?.takeIf { it in 1900..2100 }
            ?: yearPattern.find(entry.item.title)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * Returns the first quality tag uppercased, so "1080p" becomes "1080P"; audio keeps the
         * matched text as written.
         */
        fun quality(entry: Entry): String? = qualityPattern.find(entry.item.title)?.value?.uppercase()
        fun audio(entry: Entry): String? = audioPattern.find(entry.item.title)?.value

        /**
         * Yields an empty string when no edition tag is found, so two entries without one count as
         * the same edition.
         */
        private fun edition(entry: Entry): String =
            editionPattern.find(entry.item.title)?.value?.let(CatalogSearch::normalize).orEmpty()

        /** Progreso compartible exige confirmación de metadata y física equivalente. */
        fun compatibleProgress(a: Entry, b: Entry, durationA: Long?, durationB: Long?): Boolean {
            if (a.item.kind != b.item.kind) return false

            val sameEdition = edition(a) == edition(b)
            if (!sameEdition) return false
            // Channels never share progress, whatever their editions.
            if (a.item.kind == MediaKind.CHANNEL) return false

            // A missing, zero or negative duration on either side refuses sharing.
            if (durationA == null || durationB == null || durationA <= 0 || durationB <= 0) return false

            // Las duraciones deben coincidir con una tolerancia de tres segundos.
            if (kotlin.math.abs(durationA - durationB) > 3_000L) return false

            // A matching non-null tmdbId is enough; otherwise title() and a non-null year must
            // both match. Durations 5_400_000 and 5_402_500 differ by 2_500 and pass, then "Dune
            // (2021)" on both sides matches by title and year.
            val sameExternalIdentity = a.tmdbId != null && a.tmdbId == b.tmdbId
            if (sameExternalIdentity) return true
            return title(a) == title(b) && year(a) != null && year(a) == year(b)
        }

        /**
         * allowed must not be empty, since first() and maxOf throw on an empty list. permitted
         * becomes stateMembers and defaults to allowed.
         */
        fun assemble(
            id: String,
            allowed: List<Entry>,
            permitted: List<Entry> = allowed,
        ): ContentGroup {
            // A single entry with at most one category keeps its set as is. Otherwise categories
            // are merged in member order, and names that normalize alike keep only the first
            // spelling seen.
            val categories = if (allowed.size == 1 && allowed.first().item.categories.size <= 1) {
                allowed.first().item.categories
            } else {
                buildSet {
                    val seen = HashSet<String>()
                    for (entry in allowed) for (category in entry.item.categories) {
                        if (seen.add(CatalogSearch.normalize(category))) add(category)
                    }
                }
            }
            val first = allowed.first()
            val title = displayTitle(first).ifBlank { first.item.title }
            // Aliases are reused only when there is one member and displayTitle left its title
            // unchanged; otherwise every member's raw title and aliases are pooled without
            // duplicates, so original raw titles stay among the aliases.
            val aliases = if (allowed.size == 1 && title == first.item.title) {
                first.item.aliases
            } else {
                allowed.flatMap { listOf(it.item.title) + it.item.aliases }.distinct()
            }
            val item = first.item.copy(
                sourceId = SOURCE,
                id = id,
                title = title,
                categories = categories,
                aliases = aliases,
            )
            // The representative takes the newest non-null addedAt, the latest firstSeen and no
            // episodes. A single member keeps its own adult flag; otherwise the group is adult if
            // CatalogIndex.isAdult holds for any member.
            val representative = first.copy(
                item = item,
                year = year(first),
                episodes = emptyList(),
                addedAt = allowed.mapNotNull { it.addedAt }.maxOrNull(),
                firstSeen = allowed.maxOf { it.firstSeen },
                adult = if (allowed.size == 1) first.adult else allowed.any { CatalogIndex.isAdult(it) },
            )
            return ContentGroup(
                entry = representative,
                members = allowed,
                stateMembers = permitted,
            )
        }

        /**
         * Builds the member lookup from each group's stateMembers, so entries hidden only by a
         * source filter still resolve to their group.
         */
        fun fromGroups(groups: Map<String, ContentGroup>): UnifiedLibrary = UnifiedLibrary(
            groups = groups,
            memberGroups = MemberGroups().apply {
                for ((id, group) in groups) for (entry in group.stateMembers) add(entry, id)
            },
        )

        /**
         * Filtra permisos y opciones sin repetir detección de identidades. Si
         * ningún grupo cambia, conserva la misma instancia.
         */
        fun project(
            base: UnifiedLibrary,
            profile: FamilyProfile,
            adults: Boolean,
            filter: String?,
            check: () -> Unit = {},
        ): UnifiedLibrary {
            // Returns base unchanged when nothing can hide an entry: adults are visible, the
            // profile is not a child profile, and there is no source filter and no blocks or
            // category rules. The profile must also be admin, have no allowedSources list, or
            // allow the source of every member.
            if (
                adults && !profile.child && filter == null &&
                profile.blockedItems.isEmpty() &&
                profile.blockedCategories.isEmpty() &&
                profile.categoryAccess.isEmpty() &&
                (
                    profile.admin || profile.allowedSources == null ||
                        base.groups.values.all { group ->
                            group.members.all { ProfileRules.sourceAllowed(it.item.sourceId, profile) }
                        }
                    )
            ) return base

            val visibility = ProfileFilter(profile, adultsVisible = adults)
            val groups = LinkedHashMap<String, ContentGroup>()
            var changed = false
            // check runs on every 512th group, starting with the first.
            for ((index, group) in base.groups.values.withIndex()) {
                if (index % 512 == 0) check()
                // Filtering is skipped when every member passes, so unaffected groups keep their
                // original member list.
                val sourceMembers = if (group.members.all { ProfileRules.sourceAllowed(it.item.sourceId, profile) }) {
                    group.members
                } else {
                    group.members.filter { ProfileRules.sourceAllowed(it.item.sourceId, profile) }
                }

                // Infantil descarta el grupo entero si alguna copia está bloqueada.
                val eligible = if (sourceMembers.all(visibility::allows)) {
                    sourceMembers
                } else if (profile.child) {
                    emptyList()
                } else {
                    sourceMembers.filter(visibility::allows)
                }
                // The source filter narrows only what is shown; eligible is what will become the
                // state members.
                val allowed = eligible.filter { filter == null || it.item.sourceId == filter }
                when {
                    // An emptied group is dropped, and one whose counts match both members and
                    // stateMembers is reused. Any other group is reassembled under its existing
                    // id.
                    allowed.isEmpty() -> changed = true
                    allowed.size == group.members.size && eligible.size == group.stateMembers.size ->
                        groups[group.entry.item.id] = group
                    else -> {
                        changed = true
                        groups[group.entry.item.id] = assemble(group.entry.item.id, allowed, eligible)
                    }
                }
            }
            // A new instance is made only on change, so base and its cached index survive when the
            // projection is a no-op.
            return if (changed) fromGroups(groups) else base
        }

        /**
         * check is called after every 512 observed steps, counted together across both passes and
         * the final grouping loop.
         */
        fun build(
            sources: Map<String, List<Entry>>,
            profile: FamilyProfile,
            adultsVisible: Boolean,
            sourceFilter: String? = null,
            check: () -> Unit = {},
        ): UnifiedLibrary {
            var checkpoint = 0
            fun observe() {
                if (++checkpoint % 512 == 0) check()
            }

            // Primera pasada: relacionar identificadores EPG con nombres. Se
            // prefiere EPG cuando aparece, pero un EPG con nombres conflictivos
            // no crea una identidad compartida.
            val pending = LinkedHashMap<String, Any>()
            // authorityToFallbacks lists, per EPG key, the name keys seen with it, or a single:
            // key for an entry without one. fallbackToAuthorities lists, per name key, the EPG
            // keys seen with it.
            val authorityToFallbacks = HashMap<String, HashSet<String>>()
            val fallbackToAuthorities = HashMap<String, HashSet<String>>()
            for ((sourceId, entries) in sources) {
                if (!ProfileRules.sourceAllowed(sourceId, profile)) continue
                for (entry in entries) {
                    observe()
                    val authority = rawAuthority(entry) ?: continue
                    val fallback = fallback(entry)
                    if (fallback != null) fallbackToAuthorities.getOrPut(fallback) { HashSet() }.add(authority)
                    authorityToFallbacks.getOrPut(authority) { HashSet() }
                        .add(fallback ?: "single:${ProfileRules.itemKey(entry)}")
                }
            }
            // An EPG key seen with two or more names is dropped from every name's set, so it can
            // neither claim nor lend an identity. For example, tv:epg:X seen as "A" and "B" is
            // removed from both, and those entries then group by name.
            fallbackToAuthorities.values.forEach { it.removeAll { key -> authorityToFallbacks[key]?.size != 1 } }

            val visibility = ProfileFilter(profile, adultsVisible = adultsVisible)

            for ((sourceId, entries) in sources) {
                if (!ProfileRules.sourceAllowed(sourceId, profile)) continue
                for (entry in entries) {
                    observe()
                    val fallback = fallback(entry)
                    // The key is a non-conflicting EPG key; else the name key, swapped for the one
                    // EPG key that name maps to if there is exactly one; else a per-entry single:
                    // key. A channel titled "A" without EPG thus joins tv:epg:X when "A" was only
                    // seen with X.
                    val key = authority(authorityToFallbacks, entry)
                        ?: fallback?.let { fallbackToAuthorities[it]?.singleOrNull() ?: it }
                        ?: "single:${ProfileRules.itemKey(entry)}"
                    // A lone entry is stored directly and becomes a list only on its second match.
                    // pending keeps insertion order, so groups follow the order in which their
                    // first member was met.
                    when (val current = pending[key]) {
                        null -> pending[key] = entry
                        is Entry -> pending[key] = arrayListOf(current, entry)
                        else -> @Suppress("UNCHECKED_CAST") (current as MutableList<Entry>).add(entry)
                    }
                }
            }

            // Si cualquier copia está bloqueada, infantil deja el grupo fuera
            // completo.
            val groups = LinkedHashMap<String, ContentGroup>()
            val members = MemberGroups()
            for ((key, value) in pending) {
                observe()
                @Suppress("UNCHECKED_CAST")
                val all = if (value is Entry) listOf(value) else value as List<Entry>
                if (profile.child && all.any { !visibility.allows(it) }) continue
                val eligible = if (all.all(visibility::allows)) all else all.filter(visibility::allows)
                val allowed = eligible.filter { sourceFilter == null || it.item.sourceId == sourceFilter }
                if (allowed.isEmpty()) continue
                // The group id is derived from the grouping key rather than from any member's id.
                val id = "group-${ProviderUrls.stableId(key)}"
                groups[id] = assemble(id, allowed, eligible)
                // Members are registered from eligible rather than allowed, so entries hidden only
                // by sourceFilter still map to the group.
                for (entry in eligible) members.add(entry, id)
            }
            pending.clear()
            authorityToFallbacks.clear()
            fallbackToAuthorities.clear()
            return UnifiedLibrary(groups, members)
        }

        /**
         * Channel titles lose bracketed years, quality and language tags and a trailing quality
         * word, then have whitespace collapsed: "Canal Uno [HD] (2020)" becomes "Canal Uno". Other
         * kinds are only trimmed.
         */
        private fun displayTitle(entry: Entry): String {
            if (entry.item.kind != MediaKind.CHANNEL) return entry.item.title.trim()
            val channelTitle = entry.item.title
                .replace(yearPattern, "")
                .replace(decoration, " ")
                .trim()
                .replace(trailingQuality, "")
                .trim()
                .replace(spaces, " ")
            return channelTitle
        }

        /**
         * Only channels have an EPG key. A blank id or a placeholder such as "0", "null" or
         * "unknown", compared case-insensitively, yields none.
         */
        private fun rawAuthority(entry: Entry): String? {
            if (entry.item.kind != MediaKind.CHANNEL) return null
            val id = entry.epgId?.trim() ?: return null
            if (id.lowercase() in setOf("", "0", "null", "none", "n/a", "na", "unknown", "undefined", "-")) return null
            return "tv:epg:$id"
        }

        /**
         * Returns the EPG key only if the first pass saw it with exactly one name key.
         */
        private fun authority(authorityToFallbacks: HashMap<String, HashSet<String>>, entry: Entry): String? =
            rawAuthority(entry)?.takeIf { authorityToFallbacks[it]?.size == 1 }

        /**
         * Titles shorter than three characters, or generic placeholders, give no name key. Other
         * kinds key on kind name, exact title and year, so an entry without any year ends in a
         * bare colon.
         */
        private fun fallback(entry: Entry): String? {
            val title = title(entry)
            if (title.length < 3 || title.lowercase() in setOf("titulo sin nombre", "sin nombre", "unknown", "no name")) return null
            return when (entry.item.kind) {
                // Los canales se identifican solo por su título normalizado.
                MediaKind.CHANNEL -> "tv:name:$title"
                else -> "${entry.item.kind}:exact:$title:${year(entry) ?: ""}"
            }
        }

    }

    /**
     * Built on the first read of index from the group representatives, and kept until releaseIndex
     * clears it.
     */
    private var cachedIndex: CatalogIndex? = null
    val index: CatalogIndex get() = cachedIndex ?: CatalogIndex(
        entries = groups.values.map { it.entry },
        lookup = GroupEntries(groups),
    ).also { cachedIndex = it }

    internal fun indexReady(): Boolean = cachedIndex != null
    /**
     * The next read of index rebuilds it.
     */
    internal fun releaseIndex() { cachedIndex = null }

    /**
     * A representative resolves to its own group by id. Any other entry is looked up through
     * memberGroups, by groupOf when it is a MemberGroups and otherwise by its item key.
     */
    fun group(entry: Entry): ContentGroup? {
        groups[entry.item.id]?.takeIf { entry.item.sourceId == SOURCE }?.let { return it }
        val groupId = when (memberGroups) {
            is MemberGroups -> memberGroups.groupOf(entry)
            else -> memberGroups[ProfileRules.itemKey(entry)]
        }
        return groupId?.let(groups::get)
    }

    /**
     * Two grouped entries match when their groups share an id; if either entry is ungrouped, their
     * item keys are compared instead.
     */
    fun sameContent(a: Entry, b: Entry): Boolean {
        val ga = group(a)
        val gb = group(b)
        if (ga != null && gb != null) return ga.entry.item.id == gb.entry.item.id
        return ProfileRules.itemKey(a) == ProfileRules.itemKey(b)
    }

    /**
     * Computed once at construction: for each kind, category name maps to source id and then to
     * the number of member copies. A member from s1 in [Action, All] adds one to All[s1] and one
     * to Action[s1], because All is counted only once.
     */
    val sourceCounts: Map<MediaKind, Map<String, Map<String, Int>>> = MediaKind.entries.associateWith { kind ->
        buildMap<String, MutableMap<String, Int>> {
            for (group in groups.values) {
                if (group.entry.item.kind != kind) continue
                for (member in group.members) {
                    fun add(category: String) {
                        val counts = getOrPut(category) { mutableMapOf() }
                        counts[member.item.sourceId] = (counts[member.item.sourceId] ?: 0) + 1
                    }
                    add("All")
                    for (category in member.item.categories) if (category != "All") add(category)
                }
            }
        }
    }
}
