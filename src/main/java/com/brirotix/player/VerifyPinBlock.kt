/*
 * Checks a PIN through pin; adultActionBlock calls it on the IO dispatcher.
 */
package com.brirotix.player

internal fun DemoViewModel.verifyPinBlock(value: String): Boolean {
    return pin.verify(value)
}
