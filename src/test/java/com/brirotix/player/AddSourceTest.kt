/*
 * Checks through the UI that an Xtream source pointing at a local provider server, started from a
 * script with stub data, is validated and saved.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddSourceTest {
    /**
     * Runs in the constructor, before the rule below launches MainActivity.
     */
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun xtreamSourceIsValidatedAgainstTheProvider() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        rule.addXtream(server)
        rule.waitForText("Source validated and saved.")
    }
}
