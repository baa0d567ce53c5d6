/*
 * Deletes cache files idle for at least a week, treating each file's modification time as its last
 * use. touch refreshes that time, and prune removes eligible regular files directly under a root,
 * oldest first, and returns the bytes freed. The idle clock never starts before observedSince, a
 * timestamp stored on the first call.
 */
package com.brirotix.player

import android.content.Context
import java.io.File
import java.nio.file.Path

internal object CacheRetention {
    private const val PREFS = "cache_retention_v1"
    private const val SINCE = "observed-since"
    const val WEEK = 7L * 24 * 60 * 60 * 1000

    @Synchronized
    fun observedSince(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getLong(SINCE, 0L)
        // A stored zero counts as unset, so the first call saves now and every later call returns
        // that same value.
        if (saved > 0) return saved
        val now = System.currentTimeMillis()
        prefs.edit().putLong(SINCE, now).commit()
        return now
    }

    @Synchronized
    fun touch(file: File, now: Long = System.currentTimeMillis()) {
        if (file.isFile) file.setLastModified(now)
    }

    fun eligible(lastUse: Long, observedSince: Long, now: Long): Boolean {
        val idleFrom = maxOf(lastUse, observedSince)
        // Example: last use on day 0, observed since day 3, now day 9 gives six idle days, so the
        // file is not eligible; a lastUse of 0 is never eligible.
        return lastUse > 0 && now - idleFrom >= WEEK
    }

    @Synchronized
    fun prune(
        root: File,
        observedSince: Long,
        now: Long = System.currentTimeMillis(),
        onRemoved: (File) -> Unit = {},
    ): Long {
        if (!root.isDirectory) return 0L
        val base = root.canonicalFile.toPath()
        return root.listFiles().orEmpty().sortedBy(File::lastModified).sumOf { file ->
            if (
                file.isFile &&
                file.canonicalFile.toPath().startsWith(base) &&
                eligible(file.lastModified(), observedSince, now)
            ) {
                // Size is read before deleting, and only files that are actually deleted add to
                // the total.
                val size = file.length()
                if (file.delete()) {
                    onRemoved(file)
                    size
                } else {
                    0L
                }
            } else {
                0L
            }
        }
    }
}
