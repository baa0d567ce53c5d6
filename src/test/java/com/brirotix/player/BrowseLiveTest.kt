/*
 * Imports the demo source and drives live TV. Categories are sorted A–Z, which is checked by
 * comparing on-screen positions. A category filters the channel list, one tap on a channel shows
 * its now-and-next preview, and a second tap starts live playback. A second test adds a renamed
 * copy of a channel to provider data and checks that the number of channel groups stays the same.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.MediaKind
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live TV: categories, their order, the preview with now and next, OK full screen. */
@RunWith(RobolectricTestRunner::class)
class BrowseLiveTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
    /**
     * The node's top edge in root coordinates; a smaller value sits higher, so comparing tops
     * checks the displayed order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun liveTvFiltersByCategoryOrdersCategoriesPreviewsAndPlaysFullScreen() {
        rule.importDemoSource()
        rule.onNodeWithTag("home-CHANNEL").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Order: Default")
        rule.tap("A–Z")
        // Polled, since the new order only appears after recomposition.
        rule.waitUntil { top("Deportes") < top("Noticias") }
        rule.tap("Deportes")
        rule.waitUntil { !rule.exists("Canal Noticias 24") }
        rule.tap("Mundo Deporte")
        rule.waitForText("NOW")
        rule.waitForText("Next ")
        rule.tap("Mundo Deporte")
        // Full screen here means the player page with a live session.
        rule.waitUntil { vm.page == Page.PLAYER && vm.session?.live == true }
    }

    @Test
    fun aCopyOfAChannelNamedWithQualityAndYearJoinsIt() {
        val data = providerDataCopy("provider-data-copies")
        data.editProviderJson { json ->
            val channels = json.getJSONArray("channels")
            // Clones the fifth channel, index 4, with stream id 106 and a name adding HD and a
            // year.
            channels.put(JSONObject(channels.getJSONObject(4).toString()).put("stream_id", 106).put("name", "Canal Sin Guía HD (2020)"))
        }
        rule.importDemoSource(data.path)
        // With the copy added the channel groups must still number five, as the copy joins its
        // original's group.
        assertEquals(5, vm.library.groups.values.count { it.entry.item.kind == MediaKind.CHANNEL })
    }
}
