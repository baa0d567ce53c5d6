/*
 * Plays a movie, waits until its viewing time is counted in the statistics book, returns to Movies
 * and resets the statistics, then checks the movie total is back to zero.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brirotix.player.domain.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    // The runtime is one per process; each test starts as a new install.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun watchingCountsAndResetClearsTheStatistics() {
        val vm = rule.importDemoSource()
        rule.tapExactly("Movies")
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.tap("Pause")
        // Polled with the looper running; a kind missing from totals counts as 0.
        rule.waitLonger { (vm.features.book().totals[MediaKind.MOVIE] ?: 0L) > 0L }
        // Back is pressed on each poll because the first press can close only the player controls.
        rule.waitLonger(5_000) {
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            vm.page == Page.MOVIES
        }
        rule.tapExactly("📊")
        rule.tap("Reset viewing time")
        rule.tapExactly("Confirm")
        // The confirmation turns null once the dialog closes, after which the reset total is read.
        rule.waitUntil(5_000) { vm.confirmation == null }
        assertEquals(0L, vm.features.book().totals[MediaKind.MOVIE] ?: 0L)
    }
}
