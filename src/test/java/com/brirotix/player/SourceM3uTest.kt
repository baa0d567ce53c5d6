package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brirotix.player.domain.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceM3uTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun m3uSourceIsAddedByItsLinkImportedAndItsHlsChannelPlays() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        rule.tap("Add source")
        rule.tap("Playlist link")
        rule.enter("Source name", "List")
        rule.enter("M3U link", "$server/get.php?username=demo&password=demo123&type=m3u_plus&output=m3u8")
        rule.tap("Save")
        rule.waitForText("Source validated and saved.")
        rule.tap("Confirm")
        // The first download can be slow, so it gets 30 seconds instead of the default 10.
        rule.waitForText("Update result", 30_000)
        rule.waitForText("New: 5")
        assertEquals(5, rule.savedCounts()[MediaKind.CHANNEL])
        // Its channels are HLS streams (.m3u8), which the main engine plays.
        val vm = rule.closeUpdateResult()
        rule.tapExactly("Live TV")
        rule.tapExactly("Canal Noticias 24")
        rule.tapExactly("Play")
        // waitLonger runs the main looper's delayed work so playback can start under Robolectric.
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
    }
}
