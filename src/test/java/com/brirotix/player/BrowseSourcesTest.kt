/*
 * Imports a Demo Xtream account and a Family account from the same local provider server, then
 * views both sources together. It picks Family as the source of a movie and checks that playback
 * used it. Finally it deselects Demo and checks that the library then holds only Family's items.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sources viewed together, and the source a title plays from. */
@RunWith(RobolectricTestRunner::class)
class BrowseSourcesTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
    /**
     * Lazy, so the server starts on the first use in the test.
     */
    private val server by lazy { standIn("provider_server.py", "--data", "stubs/provider-data") }

    @Test
    fun sourcesViewedTogetherOfferTheSourceToPlayFrom() {
        rule.enterHome()
        rule.importXtream(server)
        rule.tap("My sources")
        rule.importXtream(server, "Family", "family", "family123")
        rule.tap("My sources")
        // The count is 1 / 3 before and 2 / 3 after tapping Family.
        rule.waitForText("1 / 3")
        rule.tap("Family")
        rule.waitForText("2 / 3")
        rule.runOnUiThread { vm.back() }
        // Together the two imports give 22 items across 2 sources.
        rule.waitForText("22 items in 2 sources")
        rule.tap("Movies")
        rule.tap("Source: Demo")
        // Several nodes read Family at this point; the last one is clicked.
        rule.onAllNodesWithText("Family").run { get(fetchSemanticsNodes().lastIndex) }.performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Source: Family")
        rule.tap("Play")
        rule.waitUntil { vm.session != null }
        // The playing entry must come from Family, the source just chosen.
        assertEquals("Family", vm.sourceName(vm.session!!.entry))
        rule.leavePlayer(vm)
        rule.runOnUiThread { vm.navigate(Page.LISTS) }
        // Exact match, since other labels such as Source: Demo also contain Demo.
        rule.tapExactly("Demo")
        rule.waitForText("1 / 3")
        rule.runOnUiThread { vm.back() }
        // With Demo deselected, 11 items from 1 source remain.
        rule.waitForText("11 items in 1 sources")
        rule.waitForLibrary(vm)
        // Every member of every group must come from Family.
        assertEquals(setOf("Family"), vm.library.groups.values.flatMap { it.members }.map(vm::sourceName).toSet())
    }
}
