package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceWizardErrorsTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun emptyServerWrongPasswordAndExpiredAccountAreRefused() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        rule.enterHome()
        rule.tap("Add source")
        rule.tap("Xtream Codes")
        rule.enter("Source name", "Demo")
        rule.tap("Save")
        rule.waitForText("Complete the source details.")
        // Labels are matched as substrings, so the partial "Server (HTTP" finds the field.
        rule.enter("Server (HTTP", server)
        for ((user, password) in listOf("demo" to "wrong", "expired" to "expired123")) {
            // The status is cleared before each try so the error text left by the previous try
            // cannot satisfy the wait; it has to appear again.
            rule.runOnUiThread { vm.status = "" }
            rule.enter("Username", user)
            rule.enter("Password", password)
            rule.tap("Save")
            rule.waitForText("Check the entered values and the provider response.")
        }
        assertTrue(vm.repo.sources.isEmpty())
    }
}
