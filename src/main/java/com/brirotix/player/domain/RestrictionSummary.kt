/*
 * Counts of visible categories and allowed titles from RestrictionIndex.summary.
 */
package com.brirotix.player.domain

data class RestrictionSummary(val categories: Int, val titles: Int)
