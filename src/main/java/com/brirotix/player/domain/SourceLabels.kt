package com.brirotix.player.domain

/**
 * Deterministic badge labels: take the source name's letters and digits, collapse the
 * initials of each word ("Sky Sport" -> "SS"), and break ties by appearance order ("SS1",
 * "SS2"...). Digits count, so "Sky 1" and "Sky 2" stay distinct.
 */
object SourceLabels {
    fun initials(sources: List<Pair<String, String>>): Map<String, String> {
        val base = sources.associate { (id, name) ->
            val words = name.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
            val candidate = if (words.size > 1) {
                // Multi-word names use up to three initials ("Sky 1" -> "S1"); single words use
                // their first three characters.
                words.take(3).joinToString("") { it.take(1) }
            } else {
                words.firstOrNull()?.take(3).orEmpty()
            }
            // A name with no letters or digits would give an empty label, so it falls back to "L".
            id to candidate.uppercase().ifBlank { "L" }
        }
        val counts = base.values.groupingBy { it }.eachCount()
        val seen = HashMap<String, Int>()
        return sources.associate { (id, _) ->
            val label = base.getValue(id)
            val ordinal = (seen[label] ?: 0) + 1
            seen[label] = ordinal
            // Every holder of a shared label is numbered, the first included, in input order.
            id to if (counts.getValue(label) > 1) "$label$ordinal" else label
        }
    }
}
