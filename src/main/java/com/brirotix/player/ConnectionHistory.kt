/*
 * Turns a connection test result into a compact JSON string and parses it back, rejecting stored
 * values that cannot be read or make no sense.
 */
package com.brirotix.player

import org.json.JSONObject

object ConnectionHistory {
    const val KEY="last-connection-test"
    fun encode(value:ConnectionResult):String=JSONObject().put("mbps",value.downloadMbps).put("latency",value.latencyMs).put("bytes",value.transferredBytes).put("at",value.measuredAt).toString()
    /**
     * Malformed JSON or a missing key makes runCatching yield null, and a parsed result with a
     * negative or non-finite speed or a zero timestamp is dropped too.
     */
    fun decode(value:String):ConnectionResult?=runCatching{
        val item=JSONObject(value)
        ConnectionResult(
            downloadMbps=item.getDouble("mbps"),
            latencyMs=item.getLong("latency"),
            transferredBytes=item.getLong("bytes"),
            measuredAt=item.getLong("at")
        ).takeIf{it.downloadMbps.isFinite()&&it.downloadMbps>=0&&it.latencyMs>=0&&it.transferredBytes>=0&&it.measuredAt>0}
    }.getOrNull()
}
