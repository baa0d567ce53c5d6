/*
 * Maps free-text genre labels onto a fixed set of Spanish display genres. Each genre's keywords,
 * plus any aliases for it, become whole-word regexes. identify normalizes each input with
 * CatalogSearch.normalize and returns every genre that has a keyword found in any value. known
 * lists the same names, sorted.
 */
package com.brirotix.player.domain

object ContentGenres {
    /**
     * Keywords stay lowercase and unaccented because the boundary class counts only a to z as
     * letters. Their order here sets the order of identify's result.
     */
    private val names = linkedMapOf(
        "Acción" to listOf("accion", "action"),
        "Aventura" to listOf("aventura", "adventure"),
        "Animación" to listOf("animacion", "animation", "anime"),
        "Comedia" to listOf("comedia", "comedy"),
        "Drama" to listOf("drama"),
        "Terror" to listOf("terror", "horror"),
        "Ciencia ficción" to listOf("ciencia ficcion", "science fiction", "sci-fi"),
        "Fantasía" to listOf("fantasia", "fantasy"),
        "Documental" to listOf("documental", "documentary"),
        "Romance" to listOf("romance", "romantica"),
        "Suspenso" to listOf("suspenso", "suspense", "thriller"),
        "Crimen" to listOf("crimen", "crime"),
        "Familia" to listOf("familia", "family"),
        "Historia" to listOf("historia", "history"),
        "Música" to listOf("musica", "music"),
        "Guerra" to listOf("guerra", "war"),
        "Western" to listOf("western")
    )

    /**
     * Merged after names, so these genres come last in identify's result; a name repeated here
     * would replace the earlier keyword list.
     */
    private val additional = linkedMapOf(
        "Misterio" to listOf("misterio", "mystery"),
        "Deportes" to listOf("deportes", "sports", "sport"),
        "Noticias" to listOf("noticias", "news"),
        "Reality" to listOf("reality"),
        "Programa de entrevistas" to listOf("talk show", "entrevistas"),
        "Película de TV" to listOf("tv movie", "pelicula de tv"),
        "Infantil" to listOf("infantil", "infantiles", "kids", "children")
    )

    /**
     * Extra spellings appended to a genre's keywords; a key absent from names and additional is
     * never read.
     */
    private val aliases = mapOf(
        "Aventura" to listOf("aventuras", "adventures"),
        "Animación" to listOf("animaciones", "caricaturas", "cartoons"),
        "Comedia" to listOf("comedias", "comedies"),
        "Drama" to listOf("dramas"),
        "Ciencia ficción" to listOf("ciencia-ficcion", "sci fi", "scifi"),
        "Documental" to listOf("documentales", "documentaries"),
        "Romance" to listOf("romances", "romantico", "romanticos", "romanticas"),
        "Familia" to listOf("familiar", "familiares"),
        "Historia" to listOf("historica", "historicas", "historico", "historicos"),
        "Guerra" to listOf("belica", "belicas", "belico", "belicos"),
        "Western" to listOf("westerns", "oeste"),
        "Misterio" to listOf("misterios", "mysteries")
    )

    // Each keyword must stand as a whole word, not inside another letter run.
    private val patterns = (names + additional).mapValues { (name, words) ->
        (words + aliases[name].orEmpty()).map { word ->
            Regex("(^|[^a-z])${Regex.escape(word)}([^a-z]|$)")
        }
    }

    /**
     * Sorted by the normalized form of each name, not by the display string.
     */
    val known = patterns.keys.sortedBy(CatalogSearch::normalize)

    /**
     * Each genre appears once however many values match it, and empty input gives an empty set.
     * For example, a value normalized to "tragicomedia" yields no Comedia, because the letter
     * before "comedia" fails the boundary.
     */
    fun identify(values: Iterable<String>): Set<String> {
        val normalizedValues = values.map(CatalogSearch::normalize)
        return patterns.filterValues { expressions ->
            expressions.any { expression ->
                normalizedValues.any(expression::containsMatchIn)
            }
        }.keys
    }
}
