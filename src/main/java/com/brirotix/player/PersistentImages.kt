/*
 * Keeps images encrypted on disk, one file per key, under a fixed directory in the app's files
 * dir. read, used, pruneUnused and write are synchronized on the instance, so they never overlap
 * one another. load ties them together: it hashes the URL into a key, tries the saved copy, and
 * otherwise downloads. It writes the download to disk only after it decodes. Reads pass the file
 * to CacheRetention.touch, and pruneUnused hands that directory and the start time from
 * CacheRetention.observedSince to CacheRetention.prune.
 */
package com.brirotix.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.SourceType
import java.io.File
import java.io.IOException

/** Encrypted disk cache for images. */
class PersistentImages(context: Context, private val vault: SecretVault) {
    private val root = File(context.filesDir, "saved_images_v1")
    private val observedSince = CacheRetention.observedSince(context)
    private fun file(key: String) = File(root, "$key.bin")

    @Synchronized
    fun read(key: String): ByteArray? {
        val target = file(key)
        if (!target.isFile) return null
        // Any failure reading or decrypting returns null instead of throwing. The file is touched
        // only after decryption succeeds.
        return runCatching { vault.decryptBytes(AtomicFile(target).readFully(), "image|$key").also { CacheRetention.touch(target) } }
            .getOrNull()
    }
    @Synchronized
    fun used(key: String) = CacheRetention.touch(file(key))

    @Synchronized
    fun pruneUnused(onRemoved: (String) -> Unit): Long = CacheRetention.prune(root, observedSince, onRemoved = {
        onRemoved(it.name.removeSuffix(".bin"))
    })

    @Synchronized
    @Throws(IOException::class)
    fun write(key: String, bytes: ByteArray) {
        // Creates the directory on first write, since read, bytes and clear tolerate it being
        // absent.
        root.mkdirs()
        val atom = AtomicFile(file(key))
        val out = atom.startWrite()
        try {
            out.write(vault.encryptBytes(bytes, "image|$key"))
            atom.finishWrite(out)
        } catch (e: Exception) {
            // On any failure the partial new file is discarded and the exception rethrown, so an
            // earlier copy under the key stays readable.
            atom.failWrite(out)
            throw e
        }
    }

    /** The saved copy of an image, else the download, saved once it decodes; null when neither works. */
    fun load(url: String): Bitmap? {
        val key = ProviderUrls.stableId(url)
        // Saved bytes that fail to decode fall through to a fresh download.
        read(key)?.let { saved -> BitmapFactory.decodeByteArray(saved, 0, saved.size)?.let { return it } }
        val config = ConnectionConfig("images", "Images", SourceType.M3U, url)
        val bytes = runCatching { SafeNetwork.read(config, url, 8L * 1024 * 1024) { it.readBytes() } }.getOrNull() ?: return null
        // A failed write is ignored, so the decoded bitmap is still returned.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { runCatching { write(key, bytes) } }
    }

    /**
     * Gives 0 when the directory is missing or cannot be listed.
     */
    fun bytes(): Long = root.listFiles()?.sumOf { it.length() } ?: 0L
    fun clear() { root.listFiles()?.forEach { it.delete() } }
}
