/*
 * Adapts SecretVault.encryptBytes into a two-argument function value through delegation.
 */
package com.brirotix.player

private class GuideSnapshotEncrypt(
    private val receiver: SecretVault
) : (ByteArray, String) -> ByteArray by receiver::encryptBytes
