package com.brirotix.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// A time window being edited as a from/until pair; index is null for a new window.
internal class WindowEditor(val index: Int?, from: Int, until: Int) {
    /**
     * Constructor arguments only seed these states; edits change from and until, never index.
     */
    var from by mutableIntStateOf(from)
    var until by mutableIntStateOf(until)
    var error by mutableStateOf("")
}
