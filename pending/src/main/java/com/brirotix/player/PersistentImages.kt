package com.brirotix.player

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException

/** Encrypted disk cache for images. */
class PersistentImages(context: Context, private val vault: SecretVault) {
    /**
     * Images are stored one file per key as "<key>.bin" under this directory.
     */
    private val root = File(context.filesDir, "saved_images_v1")
    private val observedSince = CacheRetention.observedSince(context)
    private fun file(key: String) = File(root, "$key.bin")

    @Synchronized
    fun read(key: String): ByteArray? {
        val target = file(key)
        if (!target.isFile) return null
        // A missing file or any read or decrypt failure yields null. Only a successful read marks
        // the file as used.
        return runCatching { vault.decryptBytes(AtomicFile(target).readFully(), "image|$key").also { CacheRetention.touch(target) } }
            .getOrNull()
    }
    @Synchronized
    fun used(key: String) = CacheRetention.touch(file(key))

    @Synchronized
    fun pruneUnused(onRemoved: (String) -> Unit): Long = CacheRetention.prune(root, observedSince, onPruned = {
        onRemoved(it.name.removeSuffix(".bin"))
    })

    @Synchronized
    @Throws(IOException::class)
    fun write(key: String, bytes: ByteArray) {
        // AtomicFile needs the parent directory to exist before startWrite.
        root.mkdirs()
        val atom = AtomicFile(file(key))
        val out = atom.startWrite()
        try {
            out.write(vault.encryptBytes(bytes, "image|$key"))
            atom.finishWrite(out)
        } catch (e: Exception) {
            // Removes the partial write so the previous file, if any, stays intact.
            atom.failWrite(out)
            throw e
        }
    }

    fun bytes(): Long = root.listFiles()?.sumOf { it.length() } ?: 0L
    fun clear() { root.listFiles()?.forEach { it.delete() } }
}
