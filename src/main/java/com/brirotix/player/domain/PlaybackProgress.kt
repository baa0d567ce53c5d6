/*
 * A position and a duration in milliseconds, plus whether playback counts as completed.
 */
package com.brirotix.player.domain

data class PlaybackProgress(val positionMs: Long, val durationMs: Long, val completed: Boolean)
