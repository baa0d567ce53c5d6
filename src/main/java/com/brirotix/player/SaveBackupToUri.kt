/*
 * Copies an existing backup file into a picked document, truncating it first ("wt"), then records
 * the save with the file's name and size.
 */
package com.brirotix.player

import android.net.Uri
import java.io.File

internal fun BackupActivity.saveBackupToUri(uri: Uri, file: File) {
    val output = contentResolver.openOutputStream(uri, "wt")
        ?: error("No se pudo guardar el archivo.")
    output.use { target -> file.inputStream().use { source -> source.copyTo(target) } }
    manager.record("guardado con selector", file.name, file.length())
}
