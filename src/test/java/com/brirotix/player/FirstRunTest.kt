/*
 * Walks a new install from the intro through the welcome choice and the profile picker to Home.
 * The test presses Back on the intro through the activity's dispatcher, chooses the new-device
 * setup and the Principal profile, then waits up to five seconds for the page to become HOME.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun introThenWelcomeThenPrincipalEntersHome() {
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        assertEquals(Page.INTRO, vm.page)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Set up as new device").performClick()
        rule.onNodeWithText("Who's watching?").assertExists()
        rule.onNodeWithText("Principal").performClick()
        rule.waitUntil(5_000) { vm.page == Page.HOME }
        rule.onNodeWithText("Your library").assertExists()
    }
}
