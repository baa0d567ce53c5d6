/*
 * Pairs entry lists keyed by source string with one unified library.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.UnifiedLibrary

data class PreparedLibrary(
    val sources: Map<String, List<Entry>>,
    val library: UnifiedLibrary,
)
