/*
 * Covers a kids profile's viewing-time plan. One test saves a daily maximum. Another locks the
 * profile when no time is left until Principal grants 30 minutes. A third revokes a grant and
 * confirms the TV clock from the usage panel. Each test creates Leo through leo(), which first
 * enters Home as Principal, and the PIN tests set Principal's PIN to 1234 before any PIN step.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.KidsGrant
import com.brirotix.player.domain.KidsWeek
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class KidsPlanTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    /** Principal at Home with the kids profile Leo (no entry PIN), as Profiles saves it. */
    private fun leo(): FamilyProfile {
        rule.enterHome()
        // An empty allowedSources set is enough here, since none of these tests plays a title.
        return FamilyProfile("leo", "Leo", true, avatar = 2, allowedSources = emptySet(), entryPinEnabled = false).also(vm.repo.family::save)
    }

    @Test
    fun dailyMaximumIsSavedForTheDay() {
        val leo = leo()
        // managedProfile is set before navigating, so the plan page opens for Leo.
        rule.runOnUiThread { vm.managedProfile = leo.id; vm.navigate(Page.KIDS_PLAN) }
        rule.waitForText("Viewing time: Leo")
        rule.tap("Mode: "); rule.tap("Daily maximum")
        rule.waitForText("Accumulated maximum")
        rule.tap("Save changes"); rule.waitForText("Changes saved.")
        // No minutes were edited, so the 180 stored for day 1 is the value the page filled in for
        // Daily maximum.
        assertEquals(KidsDay(KidsDayMode.DAILY, 180), vm.features.store.week(leo.id).days.getValue(1))
    }

    @Test
    fun noTimeLeftLocksUntilPrincipalGrantsMore() {
        val leo = leo()
        vm.repo.family.setPin("principal", "1234")
        // A zero-minute daily limit on all seven days leaves no time today, whatever the weekday.
        vm.features.store.week(leo.id, KidsWeek(days = (1..7).associateWith { KidsDay(KidsDayMode.DAILY, 0) }))
        // Cycling the activity returns to profile selection, so tapping Leo enters under the new
        // week.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.tap("Leo")
        rule.waitForText("Time for a break")
        rule.waitForText("Today's viewing time is used up.")
        assertEquals(Page.KIDS_LOCK, vm.page)
        rule.tap("Ask for more time")
        rule.waitForText("Principal administrator PIN")
        rule.pin("1234")
        rule.waitForText("Temporary permission"); rule.tap("Authorize")
        // confirm-yes approves the grant in a second confirmation step.
        rule.onNodeWithTag("confirm-yes").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(5_000) { vm.page == Page.HOME }
        // 30 * 60_000 is 1,800,000 ms, the 30 minutes that the authorization grants.
        assertEquals(30 * 60_000L, vm.features.store.grant(leo.id)?.extraMs)
    }

    @Test
    fun usagePanelRevokesGrantAndConfirmsTvClockWithPin() {
        val leo = leo()
        vm.repo.family.setPin("principal", "1234")
        // The grant is keyed by today's date as LocalDate.toString() gives it, in ISO form such as
        // 2000-01-31.
        vm.features.store.grant(leo.id, KidsGrant(LocalDate.now().toString(), 30 * 60_000L))
        rule.tap("Profiles")
        rule.waitForText("Principal PIN"); rule.pin("1234")
        rule.waitForText("Leo"); rule.tap("Leo")
        rule.tapInList("Schedule and daily maximum")
        rule.tapInList("Cancel permission")
        // Cancelling the permission clears the stored grant, so grant returns null.
        rule.waitUntil(5_000) { vm.features.store.grant(leo.id) == null }
        // The TV's time zone changes: the clock is suspect until Principal confirms it.
        val zone = TimeZone.getDefault()
        // finally puts the original zone back, so later code in the process sees the default zone
        // again.
        try {
            // The new zone always differs from the current one: UTC is used when the default
            // already is Asia/Tokyo.
            TimeZone.setDefault(TimeZone.getTimeZone(if (zone.id == "Asia/Tokyo") "UTC" else "Asia/Tokyo"))
            rule.waitLonger(10_000) { rule.onAllNodesWithText("Review TV time with PIN").fetchSemanticsNodes().isNotEmpty() }
            rule.tap("Review TV time with PIN")
            rule.waitForText("Principal administrator PIN"); rule.pin("1234")
            // The parental clock stops being suspect once the PIN is accepted.
            rule.waitUntil(5_000) { !vm.features.parental.clock.suspect }
        } finally { TimeZone.setDefault(zone) }
        // The stored clock state must agree with the live one after the zone is restored.
        assertFalse(vm.features.store.clock().suspect)
    }
}
