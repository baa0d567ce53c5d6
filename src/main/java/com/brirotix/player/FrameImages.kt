/*
 * Keeps recent frame images per profile and title in an encrypted store, and sends every store
 * operation through one queue that a single coroutine drains on the IO dispatcher. Writes are
 * fire-and-forget. A read suspends until its queued turn comes, so it sees every operation queued
 * before it. Revision goes up after touch, clear, removeSource and each save the store accepts, so
 * collectors know to refresh.
 */
package com.brirotix.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brirotix.player.domain.FrameTitle
import com.brirotix.player.domain.RecentFrames
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FrameImages(context: Context, vault: SecretVault) {
    private val store = RecentFrames(
        File(context.filesDir, "recent_frames_v1"),
        vault::encryptBytes,
        vault::decryptBytes
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means trySend does not fail for lack of space, so the non-suspending
     * methods never wait.
     */
    private val queue = Channel<() -> Unit>(Channel.UNLIMITED)
    val revision = MutableStateFlow(0)
    // Runs queued store operations one at a time; a failing operation does not stop the worker.
    init { scope.launch { for (w in queue) try { w() } catch (e: Exception) { } } }
    fun touch(profile: String, title: FrameTitle) { queue.trySend { store.touch(profile, title); revision.value++ } }
    fun save(profile: String, title: FrameTitle, source: String, bitmap: Bitmap, at: Long) {
        queue.trySend {
            val encoded = ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.WEBP, 68, out)
                out.toByteArray()
            }
            // When the store rejects a write, revision stays unchanged and collectors do not
            // refresh.
            if (store.write(profile, title, encoded, at, source)) revision.value++
        }
    }
    suspend fun read(profile: String, title: FrameTitle): Bitmap? {
        val done = CompletableDeferred<Bitmap?>()
        queue.send {
            // Store or decoder errors become null, and completing here inside the queued task is
            // what releases the await below.
            done.complete(runCatching {
                store.read(profile, title)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull())
        }
        return done.await()
    }
    fun clear(profile: String) { queue.trySend { store.clear(profile); revision.value++ } }
    fun removeSource(profiles: List<String>, source: String) {
        queue.trySend { profiles.forEach { store.removeSource(it, source) }; revision.value++ }
    }
}
