/*
 * Normalizes profile names and checks that they are unique among profiles, ignoring case.
 */
package com.brirotix.player.domain

import java.text.Normalizer
import kotlin.text.Regex

object ProfileNames {
    private val spaces = Regex("\\s+")

    fun clean(name: String): String =
        Normalizer.normalize(name.trim().replace(spaces, " "), Normalizer.Form.NFC)

    fun same(a: String, b: String): Boolean =
        clean(a).lowercase() == clean(b).lowercase()

    /**
     * except skips the profile being renamed, so its own current name still counts as available.
     */
    fun available(profiles: List<FamilyProfile>, name: String, except: String? = null): Boolean =
        profiles.none { it.id != except && same(it.name, name) }
}
