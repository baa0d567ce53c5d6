package com.brirotix.player.domain

import java.time.Instant

/**
 * Información de cuenta que declara el proveedor.
 */
data class ProviderAccount(
    val status: String?,
    val expiresAt: Instant?,
    val activeConnections: Int?,
    val maxConnections: Int?,
)
