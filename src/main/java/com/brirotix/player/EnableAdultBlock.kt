/*
 * Stores a new PIN on the IO dispatcher, then keeps adult content locked, turns hiding on and
 * rebuilds the index.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoViewModel.enableAdultBlock(first: String) {
                    withContext(Dispatchers.IO) { setPinBlock(first) }
                    hasPin = true; adultUnlocked = false; setSetting("hide-adult", "Activado"); rebuildIndex()
                }
