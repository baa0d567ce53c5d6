/*
 * Describes a registered source by id, display name and type, defaulting to XTREAM.
 */
package com.brirotix.player

import com.brirotix.player.domain.SourceType

data class DemoSource(
    val id: String,
    val name: String,
    val type: SourceType = SourceType.XTREAM,
)
