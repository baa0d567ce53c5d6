/*
 * Deletes the stored PIN through pin; adultActionBlock calls it on IO.
 */
package com.brirotix.player

internal suspend fun DemoViewModel.removePinBlock() {
                        pin.remove()
                    }
