/*
 * Holds a titled value, secret and numeric flags, and a limit defaulting to 120.
 */
package com.brirotix.player.domain

data class MobileField(
    val title: String,
    val value: String = "",
    val secret: Boolean = false,
    val numeric: Boolean = false,
    val limit: Int = 120,
)
