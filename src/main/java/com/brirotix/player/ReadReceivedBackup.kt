/*
 * Reads a picked document with a size-bounded read and passes the bytes to the manager; a null
 * stream raises an error.
 */
package com.brirotix.player

import android.net.Uri
import java.io.File

internal fun BackupActivity.readReceivedBackup(uri: Uri): File {
    return contentResolver.openInputStream(uri)
        ?.use { input -> BackupArchive.readBounded(input) }
        ?.let(manager::received)
        ?: error("No se pudo abrir el archivo.")
}
