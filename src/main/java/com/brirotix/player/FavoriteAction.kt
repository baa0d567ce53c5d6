package com.brirotix.player

import com.brirotix.player.domain.Entry

/** Toggle the favorite state of the given entry. */
internal fun favoriteAction(source: Entry, vm: DemoViewModel): () -> Unit = { vm.toggleFavorite(source) }
