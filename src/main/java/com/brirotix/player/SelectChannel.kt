package com.brirotix.player

import com.brirotix.player.domain.Entry

/** onSelect: remember the channel and clear the selected time. */
internal fun selectChannel(e: Entry, position: GuidePosition): () -> Unit = {
    position.channel = e.item.id
    position.time = null
}
