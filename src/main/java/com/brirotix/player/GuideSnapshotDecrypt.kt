/*
 * Adapts SecretVault.decryptBytes into a two-argument function value through delegation.
 */
package com.brirotix.player

private class GuideSnapshotDecrypt(
    private val receiver: SecretVault
) : (ByteArray, String) -> ByteArray by receiver::decryptBytes
