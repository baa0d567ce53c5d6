/*
 * Saves the profile Leo straight to the repository, then edits it from Profiles: it renames Leo to
 * Lea, changes the avatar once, creates a PIN, and deletes the profile. The assertions read the
 * repository, so they check what the screens stored rather than only what they show.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.FamilyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun adminRenamesProtectsAndDeletesAProfile() {
        rule.enterHome()
        FamilyProfile("leo", "Leo", false, avatar = 2, allowedSources = null, entryPinEnabled = false).also(vm.repo.family::save)
        rule.tap("Profiles")
        rule.tap("Leo")
        rule.tap("Change name")
        rule.onNode(hasSetTextAction()).performTextReplacement("Lea")
        // editor-ok applies the replaced text as the new name.
        rule.onNodeWithTag("editor-ok").performSemanticsAction(SemanticsActions.OnClick)
        // One tap on Change avatar moves avatar 2 to 3, as asserted below.
        rule.tap("Change avatar")
        rule.tapInList("Create optional PIN")
        // A first PIN also turns on the entry PIN.
        rule.pin("4321"); rule.waitForText("Repeat the PIN"); rule.pin("4321")
        // The wait covers both the stored PIN and the entry flag, since both are written after the
        // second entry.
        rule.waitUntil(5_000) { vm.repo.family.hasPin("leo") && vm.repo.family.get("leo")!!.entryPinEnabled }
        val lea = vm.repo.family.get("leo")!!
        assertEquals("Lea", lea.name)
        assertEquals(3, lea.avatar)
        rule.tapInList("Delete profile"); rule.tap("Confirm")
        // Deletion is checked by id and then by the new name, so neither the old record nor the
        // renamed one remains.
        rule.waitUntil(5_000) { vm.repo.family.get("leo") == null }
        assertNull(vm.repo.family.profiles.find { it.name == "Lea" })
    }
}
