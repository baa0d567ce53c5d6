/*
 * Holds a named collection of title references under a string id.
 */
package com.brirotix.player

data class CustomCollection(
    val id: String,
    val name: String,
    val titles: List<TitleRef>,
)
