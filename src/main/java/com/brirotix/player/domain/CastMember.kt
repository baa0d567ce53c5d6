/*
 * Holds one cast member; only the name is required, the rest default.
 */
package com.brirotix.player.domain

data class CastMember(
    val name: String,
    val role: String = "",
    val image: String? = null,
    val personId: Int? = null,
)
