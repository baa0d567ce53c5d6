/*
 * Checks the kids Home for a profile limited to five minutes a day. It greets Leo, lists the kinds
 * and Keep watching, and shows the time available; while a channel plays, it warns that five
 * minutes remain. The profile and its week are written straight to the repository and store, then
 * the activity is cycled so that Leo can be picked on the profile screen.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.KidsWeek
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KidsHomeTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun kidsHomeGreetsShowsKindsAndWarnsWhenFewMinutesAreLeft() {
        val vm = rule.importDemoSource()
        // Leo may watch the imported source for five minutes a day, as Profiles and Time save it.
        val leo = FamilyProfile("leo", "Leo", true, avatar = 12, allowedSources = vm.repo.sources.map { it.id }.toSet(), entryPinEnabled = false)
        vm.repo.family.save(leo)
        // Days 1 to 7 each get DAILY with 5 minutes, so the limit applies whatever today's weekday
        // is.
        vm.features.store.week(leo.id, KidsWeek(days = (1..7).associateWith { KidsDay(KidsDayMode.DAILY, 5) }))
        // Going down to CREATED and back to RESUMED leads back to profile selection, where Leo is
        // tapped next.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.tap("Leo")
        rule.waitForText("Hi, Leo!")
        listOf("Live TV", "Movies", "Series", "Keep watching").forEach {
            assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
        }
        rule.waitForText("Viewing time available now: 5 min")
        rule.tapExactly("Live TV")
        rule.tapExactly("Canal Noticias 24")
        rule.tapExactly("Play")
        rule.waitLonger { vm.isPlaying }
        // The warning can arrive after playback starts, so it gets a longer wait of up to 10
        // seconds.
        rule.waitLonger(10_000) { rule.onAllNodesWithText("5 minutes of viewing remain.").fetchSemanticsNodes().isNotEmpty() }
    }
}
