/*
 * Lists three kinds of media item: channel, movie and series.
 */
package com.brirotix.player.domain

enum class MediaKind { CHANNEL, MOVIE, SERIES }
