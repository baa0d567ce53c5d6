package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileManageTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { AndroidKeyStoreStandIn.install(); PlayerRuntime.invalidate() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    /** Types [pin] on the PIN pad. */
    private fun pin(pin: String) = pin.forEach { rule.onNodeWithTag("pin-$it").performSemanticsAction(SemanticsActions.OnClick) }

    /** Principal's own PIN, set on Profiles; it is asked when entering Principal. */
    private fun principalPin() {
        rule.tap("Profiles")
        rule.tap("Create optional PIN")
        pin("1234"); rule.waitForText("Repeat the PIN"); pin("1234")
        rule.waitUntil(5_000) { vm.repo.family.hasPin("principal") }
    }

    @Test
    fun adminCreatesKidsProfileWithAvatarAndSource() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        rule.tap("Add source"); rule.tap("Xtream Codes")
        rule.enter("Source name", "Demo"); rule.enter("Server (HTTP", server)
        rule.enter("Username", "family"); rule.enter("Password", "family123")
        rule.tap("Save"); rule.waitForText("Source validated and saved.")
        principalPin()
        rule.tap("+ Kids profile")
        rule.enter("Profile name", "Leo")
        rule.tap("Choose avatar"); rule.onNodeWithTag("avatar-2").performSemanticsAction(SemanticsActions.OnClick)
        rule.runOnUiThread { vm.toggleProfileSource(vm.repo.sources.single().id) }
        rule.runOnUiThread { vm.saveProfileDraft() }; rule.tap("Confirm")
        rule.waitForText("Understood, create profile"); rule.tap("Understood, create profile")
        rule.waitForText("You can now choose it")
        val leo = vm.repo.family.profiles.single { it.name == "Leo" }
        assertTrue(leo.child)
        assertEquals(2, leo.avatar)
        assertEquals(setOf(vm.repo.sources.single().id), leo.allowedSources)
    }
}
