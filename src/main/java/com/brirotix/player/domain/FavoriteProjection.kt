package com.brirotix.player.domain

/**
 * Filas FAVORITAS derivadas de dos almacenes:
 * - Overrides por id de ítem (`id -> fav`).
 * - Ítems FAV por fuente (legacy: `sourceId -> ids`).
 */
object FavoriteProjection {

    fun rows(
        library: UnifiedLibrary,
        overrides: Map<String, Boolean>,
        legacy: Map<String, Set<String>>,
        check: () -> Unit = {}
    ): List<Entry> {
        // Candidatos sin recorrer todo el índice: la clave es un id de grupo
        // o se resuelve a uno a través de memberGroups.
        val candidates = LinkedHashSet<String>()
        // Overrides set to false add no candidates.
        for ((id, value) in overrides) if (value) rowsAdd(library, candidates, id)
        for ((sourceId, ids) in legacy) for (id in ids)
            // Legacy ids carry no kind, so every MediaKind is tried; keys matching no group are
            // dropped.
            for (kind in MediaKind.entries) rowsAdd(library, candidates, "$sourceId|$kind|$id")
        // Returning early here avoids the full group scan below.
        if (candidates.isEmpty()) return emptyList()

        // Favoritas entre los candidatos (legacy resuelve por CUALQUIER hoja
        // miembro, no solo la ganadora).
        val selected = HashSet<String>()
        for (id in candidates) {
            val group = library.groups.getValue(id)
            // An override on the winning item decides first, then the first member that has one;
            // false beats legacy.
            val explicit = overrides[group.entry.item.id]
                ?: group.stateMembers.firstNotNullOfOrNull { overrides[ProfileRules.itemKey(it)] }
            val favorite = explicit ?: group.stateMembers.any {
                it.item.id in (legacy[it.item.sourceId] ?: emptySet())
            }
            if (favorite) selected += id
        }
        if (selected.isEmpty()) return emptyList()

        // Orden = orden de los grupos en la biblioteca; check() cada 512 grupos.
        var scanned = 0
        return library.groups.values
            .filter { group ->
                scanned++
                if (scanned % 512 == 0) check()
                group.entry.item.id in selected
            }
            .map { it.entry }
    }

    private fun rowsAdd(library: UnifiedLibrary, candidates: LinkedHashSet<String>, key: String) {
        val id = if (key in library.groups) key else library.memberGroups[key]
        if (id != null) candidates += id
    }
}
