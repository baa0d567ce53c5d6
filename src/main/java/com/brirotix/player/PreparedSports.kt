/*
 * Groups channel entries by sport, with null allowed as a key, alongside sport events.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Sport
import com.brirotix.player.domain.SportEvent

data class PreparedSports(val channels: Map<Sport?, List<Entry>>, val events: List<SportEvent>)
