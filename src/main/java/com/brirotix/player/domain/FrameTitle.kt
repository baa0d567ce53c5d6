package com.brirotix.player.domain

/** Identidad ligera de un título: tipo, id y los alias conocidos. */
data class FrameTitle(val kind: MediaKind, val id: String, val aliases: Set<String>)
