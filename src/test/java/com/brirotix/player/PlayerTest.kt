package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    fun channelPlaysZapsAndMoviePausesAndResumes() {
        val vm = rule.importDemoSource()
        rule.tapExactly("Live TV")
        rule.tapExactly("Canal Noticias 24")
        rule.tapExactly("Play")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.tap("Next channel")
        rule.waitLonger { vm.session?.entry?.item?.title.orEmpty().startsWith("Mundo Deporte") }
        rule.leavePlayer(vm)
        rule.runOnUiThread { vm.back(); vm.back() }
        rule.tapExactly("Movies")
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.waitLonger { rule.runOnUiThread { vm.player.currentPosition } > 1_000 }
        rule.tap("Pause")
        rule.waitUntil(5_000) { !vm.isPlaying }
        val movie = vm.session!!.entry
        rule.leavePlayer(vm)
        val stopped = vm.progress(movie)!!.positionMs
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        assertEquals(true, stopped > 1_000 && rule.runOnUiThread { vm.player.currentPosition } >= stopped)
    }
}
