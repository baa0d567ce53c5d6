/*
 * Holds the settings for one source connection, with credentials kept out of its string form.
 */
package com.brirotix.player.domain

class ConnectionConfig(
    val id: String,
    val name: String,
    val type: SourceType,
    val server: String,
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val allowedHttpHosts: Set<String> = emptySet(),
) {
    /**
     * Only id and type are printed.
     */
    override fun toString(): String = "ConnectionConfig(id=$id, type=$type, credentials=REDACTED)"
    /**
     * Returns a copy with the allowed hosts replaced and every other field kept.
     */
    fun withAllowed(hosts: Set<String>) = ConnectionConfig(id, name, type, server, username, password, epgUrl, hosts)
}
