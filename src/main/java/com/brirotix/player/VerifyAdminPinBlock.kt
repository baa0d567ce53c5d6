/*
 * Checks a PIN against the family's "principal" entry; authorizeAdminBlock calls it on IO.
 */
package com.brirotix.player

internal fun DemoViewModel.verifyAdminPinBlock(value: String): Boolean {
                    return repo.family.verifyPin("principal", value)
                }
