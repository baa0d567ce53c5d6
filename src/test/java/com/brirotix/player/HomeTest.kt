/*
 * Checks Home after the demo import. Each kind tile shows its count, each shortcut opens its page,
 * and Back returns to Home. A movie that was played appears on the Movies preview and recent
 * strip, and the continue button reopens it in the player.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.MediaKind
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home: the kind tiles with their counts and the shortcuts. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun homeShowsTheKindCountsAndItsShortcutsOpenTheirPages() {
        rule.importDemoSource()
        // 11 is the sum of the three tile counts checked below, 5 + 4 + 2.
        rule.waitForText("11 items in 1 sources")
        mapOf(MediaKind.CHANNEL to "5", MediaKind.MOVIE to "4", MediaKind.SERIES to "2").forEach { (kind, n) -> rule.onNodeWithTag("home-$kind").assert(hasText(n)) }
        // Each shortcut is tapped and its page awaited, then left with back; waiting for Your
        // library keeps the next tap on Home.
        mapOf("My sources" to Page.LISTS, "Favorites" to Page.FAVORITES, "Personal folders" to Page.COLLECTIONS, "TV guide" to Page.GUIDE, "Sports" to Page.SPORTS)
            .forEach { (shortcut, page) ->
                rule.tap(shortcut)
                rule.waitUntil { vm.page == page }
                rule.runOnUiThread { vm.back() }
                rule.waitForText("Your library")
            }
    }

    @Test
    fun aPlayedMovieIsContinuedFromHomesPreviewAndRecentStrip() {
        rule.importDemoSource()
        rule.tapExactly("Movies"); rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.leavePlayer(vm)
        rule.runOnUiThread { vm.back() }
        rule.waitForText("Your library")
        // Setting homeKind directly selects the Movies preview without focusing its tile.
        rule.runOnUiThread { vm.homeKind = MediaKind.MOVIE }
        rule.waitForText("Recent · Movies")
        // single() fails unless exactly one movie is recent, the one just played, and its tag is
        // built from that item's id.
        rule.onNodeWithTag("recent-${vm.recent(MediaKind.MOVIE).single().item.id}").assertExists()
        rule.onNodeWithTag("home-continue").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitLonger { vm.page == Page.PLAYER && vm.session?.entry?.item?.title == "La Montaña Azul" }
    }
}
