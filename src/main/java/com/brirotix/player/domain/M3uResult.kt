/*
 * Pairs a list of Entry values with an optional epgUrl string.
 */
package com.brirotix.player.domain

data class M3uResult(val entries: List<Entry>, val epgUrl: String?)
