/*
 * Carries just an episode's id, season and number, without title or other fields.
 */
package com.brirotix.player.domain

data class EpisodeRef(
    val id: String,
    val season: Int,
    val number: Int
)
