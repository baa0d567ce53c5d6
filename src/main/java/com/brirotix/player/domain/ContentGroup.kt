/*
 * Pairs an entry with its member entries; stateMembers defaults to members.
 */
package com.brirotix.player.domain

data class ContentGroup(val entry: Entry, val members: List<Entry>, val stateMembers: List<Entry> = members)
