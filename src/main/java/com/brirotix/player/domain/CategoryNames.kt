/*
 * Recognizes placeholder names used for uncategorized or merely numbered categories.
 */
package com.brirotix.player.domain

object CategoryNames {
    fun missing(name: String): Boolean =
        name in setOf("Sin categoría", "Sin categorizar", "Uncategorized", "Uncategorised") || name.startsWith("Categoría #")
}
