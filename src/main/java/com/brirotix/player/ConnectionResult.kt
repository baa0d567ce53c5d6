/*
 * Holds one connection test result, timestamped at creation in epoch milliseconds unless another
 * value is given.
 */
package com.brirotix.player

data class ConnectionResult(val downloadMbps: Double, val latencyMs: Long, val transferredBytes: Long, val measuredAt: Long = System.currentTimeMillis())
