/*
 * Describes one form field: initial text, input flags, length cap and string callback.
 */
package com.brirotix.player

data class EditField(
    val id: String,
    val title: String,
    val initial: String,
    val secret: Boolean = false,
    val numeric: Boolean = false,
    val limit: Int = 120,
    val apply: (String) -> Unit,
)
