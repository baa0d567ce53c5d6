/*
 * Holds a labelled track selection: its type, group and index.
 */
package com.brirotix.player

import androidx.media3.common.TrackGroup

data class TrackChoice(val label: String, val type: Int, val group: TrackGroup, val index: Int)
