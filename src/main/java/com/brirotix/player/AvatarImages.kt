/*
 * Lists the drawables offered as profile avatars with a display label for each, plus a lookup that
 * turns a stored avatar index into a drawable resource.
 */
package com.brirotix.player

val profileAvatarImages = listOf(
    R.drawable.avatar_01,
    R.drawable.avatar_02,
    R.drawable.avatar_03,
    R.drawable.avatar_04,
    R.drawable.avatar_05,
    R.drawable.avatar_06,
    R.drawable.avatar_07,
    R.drawable.avatar_08,
    R.drawable.avatar_09,
    R.drawable.avatar_10,
    R.drawable.avatar_11,
    R.drawable.avatar_12,
    R.drawable.avatar_13,
    R.drawable.avatar_14,
    R.drawable.avatar_15,
    R.drawable.avatar_16,
    R.drawable.avatar_17,
    R.drawable.avatar_18,
    R.drawable.avatar_19,
    R.drawable.avatar_20,
    R.drawable.avatar_21,
    R.drawable.avatar_22,
    R.drawable.avatar_23,
    R.drawable.avatar_24,
    R.drawable.avatar_25,
    R.drawable.avatar_26,
    R.drawable.avatar_27,
    R.drawable.avatar_28,
    R.drawable.avatar_29,
    R.drawable.avatar_30
)

/**
 * Labels match profileAvatarImages by position, and both lists hold 30 entries. "Rizos" appears
 * twice, so a label alone does not identify one avatar.
 */
val profileAvatarNames = listOf(
    "Rizos", "Exploradora", "Aventurero", "Sonrisa", "Barba", "Canas", "Ondas", "Rizos", "Melena", "Audífonos", "Lentes", "Crespo",
    "Zorro", "Gato", "Búho", "Deportivo", "Clásico", "Todoterreno", "Montaña", "Playa", "Bosque", "Astronauta", "Cohete", "Planeta", "Dragón", "Unicornio", "Mago", "Fútbol", "Básquet", "Tenis"
)

/**
 * An index outside 0..29, such as -1 or 30, gives the generic avatar instead of throwing.
 */
fun profileAvatarResource(index: Int): Int {
    return profileAvatarImages.getOrNull(index) ?: R.drawable.avatar_generic
}
