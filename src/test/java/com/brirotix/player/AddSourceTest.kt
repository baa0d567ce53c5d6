package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddSourceTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun xtreamSourceIsValidatedAgainstTheProvider() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        rule.tap("Add source")
        rule.tap("Xtream Codes")
        rule.enter("Source name", "Demo")
        rule.enter("Server (HTTP", server)
        rule.enter("Username", "demo")
        rule.enter("Password", "demo123")
        rule.tap("Save")
        rule.waitForText("Source validated and saved.")
    }
}
