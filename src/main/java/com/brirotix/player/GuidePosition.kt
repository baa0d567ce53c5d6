/*
 * Holds a nullable channel and instant plus a sort label as Compose state, so changes recompose
 * readers.
 */
package com.brirotix.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant

class GuidePosition {
    var channel by mutableStateOf<String?>(null)
    var time by mutableStateOf<Instant?>(null)
    var sort by mutableStateOf("Default")
}
