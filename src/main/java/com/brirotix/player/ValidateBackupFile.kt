/*
 * Decrypts a backup file with the passphrase and returns the validated JSON.
 */
package com.brirotix.player

import java.io.File
import org.json.JSONObject

internal fun validateBackupFile(file: File, secret: CharArray): JSONObject =
    BackupModel.validate(BackupArchive.decrypt(file.readBytes(), secret))
