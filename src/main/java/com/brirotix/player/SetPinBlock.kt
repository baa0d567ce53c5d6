/*
 * Stores first as the PIN through pin; enableAdultBlock calls it on IO.
 */
package com.brirotix.player

internal suspend fun DemoViewModel.setPinBlock(first: String) {
                        pin.set(first)
                    }
