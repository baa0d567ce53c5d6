package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileManageTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun adminCreatesKidsProfileWithAvatarAndSource() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        // The source is saved but not downloaded yet ("Update this source now?" answered Cancel).
        rule.addXtream(server, user = "family", password = "family123")
        rule.waitForText("Update this source now?"); rule.tap("Cancel")
        rule.tap("Profiles")
        // A kids profile first asks for Principal's PIN.
        rule.tap("+ Kids profile")
        rule.pin("1234"); rule.waitForText("Repeat the PIN"); rule.pin("1234")
        rule.waitForText("Profile name")
        rule.enter("Profile name", "Leo")
        rule.tap("Choose avatar"); rule.onNodeWithTag("avatar-2").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("○ Demo")
        // "Create profile" lies below the small test screen's lazy list: the call it makes.
        rule.runOnUiThread { vm.saveProfileDraft() }; rule.tap("Confirm")
        rule.waitForText("Understood, create profile"); rule.tap("Understood, create profile")
        rule.waitForText("You can now choose it")
        val leo = vm.repo.family.profiles.single { it.name == "Leo" }
        assertTrue(leo.child)
        assertEquals(2, leo.avatar)
        assertEquals(setOf(vm.repo.sources.single().id), leo.allowedSources)
    }
}
