/*
 * Holds an episode's id, season, number, title and optional extra fields.
 */
package com.brirotix.player.domain

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val locator: String? = null,
    val durationMs: Long? = null,
    val image: String? = null
) {
    /**
     * Prints only id, season and number.
     */
    override fun toString(): String = "Episode(id=$id, season=$season, number=$number)"
}
