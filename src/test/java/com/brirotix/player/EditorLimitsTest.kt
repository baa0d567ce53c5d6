/*
 * Types an over-long source name into the Xtream Codes wizard and checks the stored name: the two
 * leading spaces are trimmed, and the 70 characters are cut to 58.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorLimitsTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun editorKeepsTheFieldsLimitAndTrims() {
        // The provider hands back the activity's own DemoViewModel, so wizardName can be read
        // after typing.
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        rule.enterHome()
        rule.tap("Add source")
        rule.tap("Xtream Codes")
        rule.enter("Source name", "  " + "n".repeat(70))
        assertEquals("n".repeat(58), vm.wizardName)
    }
}
