package com.brirotix.player.domain

/** Kind of content source. */
enum class SourceType { DEMO, XTREAM, M3U }
