/*
 * Bundles a setting's key, title, list of values and fallback string as one value-compared record.
 */
package com.brirotix.player

data class SettingRow(val key: String, val title: String, val values: List<String>, val fallback: String)
