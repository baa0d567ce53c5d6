package com.brirotix.player

/**
 * Whole-string set; the texts must match the thrown messages exactly, so rewording one side alone
 * drops it. It includes the network message thrown by openBackupTransfer.
 */
private val backupPublicErrors = setOf(
    "Un perfil coincide con el nombre de Principal. Elige crear copia o restaura reemplazando.",
    "Usa una contraseña de 8 a 256 caracteres.",
    "El archivo está incompleto o supera 24 MB.",
    "No es un respaldo de Start Point Player.",
    "Formato más reciente o incompatible. Actualiza la app.",
    "Parámetros de cifrado incompatibles.",
    "Contraseña incorrecta o archivo dañado.",
    "El archivo supera el tamaño permitido.",
    "El respaldo supera el máximo de perfiles o listas.",
    "Los nombres de perfiles deben ser diferentes.",
    "El perfil infantil requiere PIN de Principal.",
    "Respaldo de una versión posterior. Actualiza la app.",
    "La combinación supera seis perfiles. Conserva los actuales o restaura reemplazando.",
    "Una lista no pudo leerse. No se generó el respaldo.",
    "Hay una recuperación pendiente. Reinicia la aplicación.",
    "La recuperación está pendiente. Reinicia la app antes de continuar.",
    "No se pudo restaurar. Se conservó la configuración anterior.",
    "No hay espacio suficiente. Exporta y elimina respaldos locales.",
    "Conecta el Fire TV y tu celular o laptop a la misma red local.",
    "No se pudo abrir el archivo.",
    "No se pudo guardar el archivo.",
    "Memoria insuficiente para este archivo. Prueba un respaldo personalizado más pequeño."
)
