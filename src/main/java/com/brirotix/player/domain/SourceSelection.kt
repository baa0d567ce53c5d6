package com.brirotix.player.domain

/**
 * Source selection rules. A selection may hold at most [MAX] sources; "null" means
 * the default (all allowed). [effective] intersects the saved selection with the
 * allowed sources so sources not offered never count as selected.
 */
object SourceSelection {
    const val MAX = 3

    fun effective(allowed: List<String>, saved: Set<String>?): List<String> =
        allowed.filter { saved == null || saved.contains(it) }.take(MAX)

    fun accepts(allowed: List<String>, requested: Set<String>?): Boolean =
        if (requested != null) requested.intersect(allowed.toSet()).size <= MAX
        else allowed.size <= MAX

    fun afterAdding(previous: List<String>, newId: String, first: Boolean): Set<String> =
        if (first) setOf(newId) else previous.toSet()
}
