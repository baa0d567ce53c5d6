/*
 * Blocking check that checkPin runs on Dispatchers.IO; it returns the store's verdict for the
 * "principal" PIN.
 */
package com.brirotix.player

internal fun verifyPinOnIo(family: FamilyStore, pin: CharArray): Boolean {
    return family.verifyPin("principal", String(pin))
}
