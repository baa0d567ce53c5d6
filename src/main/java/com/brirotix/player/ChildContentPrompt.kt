/*
 * Holds a family profile, whether the review was opened, and an optional added source that is null
 * by default.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile

data class ChildContentPrompt(
    val profile: FamilyProfile,
    val openedReview: Boolean,
    val addedSource: String? = null
)
