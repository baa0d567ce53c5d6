/*
 * Drives the adult menu to create a four-digit protection PIN, typed twice on the pad. It then
 * checks that content stays hidden, a wrong PIN is refused and the right PIN makes it visible.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdultContentTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Four digits on PinEditor's on-screen pad. */
    private fun pad(pin: String) = pin.forEach { rule.tap("$it") }

    @Test
    fun protectionPinLocksAndAWrongPinIsRefused() {
        // Scoped to the activity, so every lookup with this owner returns the same instance.
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        rule.enterHome()
        // Called on the UI thread, as the test's other view model calls are.
        rule.runOnUiThread { vm.menuAction() }
        rule.tap("Adults")
        rule.tap("Create protection PIN")
        pad("1212")
        rule.waitForText("Repeat the PIN")
        pad("1212")
        rule.waitForText("PIN configured")
        // Configuring the PIN does not by itself reveal adult content.
        assertFalse(vm.adultVisible)
        rule.tap("Unlock adult content")
        // 2222 against the stored 1212 must be refused.
        pad("2222")
        rule.waitForText("Incorrect PIN.")
        rule.tap("Unlock adult content")
        pad("1212")
        rule.waitForText("Adult content visible")
    }
}
