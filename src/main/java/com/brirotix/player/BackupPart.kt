/*
 * Names the eight backup sections; the entry count decides whether a history row is full or
 * custom.
 */
package com.brirotix.player

enum class BackupPart(
    val label: String,
) {
    SOURCES("Listas IPTV"),
    PROFILES("Perfiles y avatares"),
    SECURITY("Permisos y seguridad"),
    PARENTAL("Control parental y consumo"),
    FAVORITES("Favoritos y carpetas"),
    HISTORY("Historial, progreso y estadísticas"),
    SETTINGS("Configuración general"),
    EPG("Configuración EPG"),
}
