/*
 * Holds a profile's name, child and admin flags, avatar and content restrictions.
 */
package com.brirotix.player.domain

/**
 * By default nothing is blocked, sports are off, entry PIN is on, avatar is -1.
 */
data class FamilyProfile(
    val id: String,
    val name: String,
    val child: Boolean = false,
    val admin: Boolean = false,
    val avatar: Int = -1,
    val blockedCategories: Set<String> = emptySet(),
    val blockedItems: Set<String> = emptySet(),
    val allowedSources: Set<String>? = null,
    val categoryAccess: Map<String, Set<String>> = emptyMap(),
    val sportsEnabled: Boolean = false,
    val entryPinEnabled: Boolean = true
)
