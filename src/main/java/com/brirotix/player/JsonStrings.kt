/*
 * Reads a nullable JSONArray as strings; null gives an empty list.
 */
package com.brirotix.player

import org.json.JSONArray

fun JSONArray?.strings(): List<String> = this?.let { array ->
    (0 until array.length()).map(array::getString)
} ?: emptyList()
