/*
 * Shows a cropped frame bitmap for an entry when one loads, otherwise falls back to Poster;
 * channels always get Poster.
 */
package com.brirotix.player

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

@Composable
fun RecentArtwork(vm: DemoViewModel, entry: Entry, modifier: Modifier = Modifier) {
    // Channel entries skip the frame lookup entirely and return right after drawing the poster.
    if (entry.item.kind == MediaKind.CHANNEL) { Poster(entry, modifier); return }
    val revision = vm.runtime.frames.revision.collectAsState()
    val owner = vm.profile.id
    val title = vm.frameTitle(entry)
    // The load restarts whenever the profile id, frame title or frames revision changes.
    val image = produceState<Bitmap?>(null, owner, title, revision.value) {
        // Resetting first makes the poster show while a new key's frame loads, instead of the
        // previous bitmap.
        value = null
        value = if (title != null && vm.canPlay(entry)) vm.runtime.frames.read(owner, title) else null
    }
    image.value?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = entry.item.title,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } ?: Poster(entry, modifier)
}
