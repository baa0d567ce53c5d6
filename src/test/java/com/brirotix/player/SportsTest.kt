/*
 * Opens the sports agenda after importing the demo source and checks the basketball event built
 * from the guide, with its title and the one channel listed for it.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brirotix.player.domain.Sport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportsTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun agendaListsTheGuidesSportEventsWithTheirChannels() {
        val vm = rule.importDemoSource()
        rule.tapExactly("Sports")
        rule.tapExactly("Basketball")
        // The agenda fills in after the tap, so the looper runs until a basketball event exists.
        rule.waitLonger { vm.features.events.any { it.sport == Sport.BASKETBALL } }
        rule.waitForText("Baloncesto")
        val basketball = vm.features.events.first { it.sport == Sport.BASKETBALL }
        // The pair checks the title and the channel list in a single assertion.
        assertEquals("Baloncesto" to listOf("Deporte Extra"), basketball.title to basketball.channels.map { it.item.title })
    }
}
