package com.brirotix.player

import com.brirotix.player.domain.Entry

/** Play the given entry. */
internal fun playAction(source: Entry, vm: DemoViewModel): () -> Unit = { vm.playEntry(source) }
