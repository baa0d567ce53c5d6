package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileEntryTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    /** Principal's own PIN, set on Profiles; it is asked when entering Principal. */
    private fun principalPin() {
        rule.tap("Profiles")
        rule.tap("Create optional PIN")
        rule.pin("1234"); rule.waitForText("Repeat the PIN"); rule.pin("1234")
        rule.waitUntil(5_000) { vm.repo.family.hasPin("principal") }
    }

    @Test
    fun pinGuardsEntryAndBackOnHomeExits() {
        rule.enterHome()
        principalPin()
        // Leaving the app returns to who's watching.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("Who's watching?")
        rule.tap("Principal")
        rule.waitForText("PIN for Principal"); rule.pin("1111")
        rule.waitForText("Incorrect or temporarily locked PIN")
        rule.tap("Principal")
        rule.waitForText("PIN for Principal"); rule.pin("1234")
        rule.waitForText("Your library")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Confirm")
        assertTrue(rule.activity.isFinishing)
    }
}
