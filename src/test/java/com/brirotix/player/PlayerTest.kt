/*
 * Plays a channel with the picture set to Zoom and checks the player view's resize mode, then zaps
 * to the next channel. It then plays a movie, pauses it past one second, leaves, and reopens it.
 * The reopened movie must resume at or after the position saved on leaving.
 */
package com.brirotix.player

import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    // The runtime is one per process; each test starts as a new install.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun channelPlaysZoomedZapsAndMoviePausesAndResumes() {
        val vm = rule.importDemoSource()
        // Picture: Fit, then Fill, then Zoom, which the main engine's view crops to fill.
        rule.runOnUiThread { vm.menuAction() }
        rule.tap("Playback")
        repeat(2) { rule.tap("Picture") }
        rule.runOnUiThread { vm.back() }
        rule.tapExactly("Live TV")
        rule.tapExactly("Canal Noticias 24")
        rule.tapExactly("Play")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        // Walks the view tree level by level from the decor view. Each step replaces the list with
        // all children of its ViewGroups and stops on an empty level, so flatten yields every
        // view.
        val views = generateSequence(listOf(rule.activity.window.decorView)) { it.flatMap { v -> (v as? ViewGroup)?.children.orEmpty() }.ifEmpty { null } }.flatten()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, views.filterIsInstance<PlayerView>().first().resizeMode)
        rule.tap("Next channel")
        rule.waitLonger { vm.session?.entry?.item?.title.orEmpty().startsWith("Mundo Deporte") }
        rule.leavePlayer(vm)
        rule.runOnUiThread { vm.back(); vm.back() }
        rule.tapExactly("Movies")
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        // The position is read on the UI thread; passing 1,000 ms gives a saved point the final
        // check can compare.
        rule.waitLonger { rule.runOnUiThread { vm.player.currentPosition } > 1_000 }
        rule.tap("Pause")
        rule.waitUntil(5_000) { !vm.isPlaying }
        val movie = vm.session!!.entry
        rule.leavePlayer(vm)
        // The progress saved when leaving the player is the resume point checked below.
        val stopped = vm.progress(movie)!!.positionMs
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        // Both parts must hold: the saved point is past one second, and the reopened player is at
        // or beyond it.
        assertEquals(true, stopped > 1_000 && rule.runOnUiThread { vm.player.currentPosition } >= stopped)
    }
}
