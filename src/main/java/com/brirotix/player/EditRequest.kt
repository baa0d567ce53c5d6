/*
 * Holds one pending text edit: display options, a character limit, the submit callback, and an
 * optional owning form and return focus id.
 */
package com.brirotix.player

data class EditRequest(
    val title: String,
    val value: String = "",
    val secret: Boolean = false,
    val numeric: Boolean = false,
    val limit: Int = 120,
    val search: Boolean = false,
    val submit: (String) -> Unit,
    val form: EditForm? = null,
    val returnFocus: String? = null,
    val phoneFirst: Boolean = false,
    val systemKeyboard: Boolean = false
)
