/*
 * Blocking call that setPinAndUnlock runs on Dispatchers.IO; it stores the PIN as a String under
 * "principal".
 */
package com.brirotix.player

internal fun setPinOnIo(family: FamilyStore, first: CharArray) {
    family.setPin("principal", String(first))
}
