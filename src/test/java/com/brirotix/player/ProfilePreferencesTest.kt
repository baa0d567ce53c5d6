/*
 * Checks through the UI that a playback setting changed from another profile's settings page is
 * stored under that profile's id and leaves Principal's stored value as it was. The test saves a
 * profile straight into the repository, walks Profiles, that profile and its Playback section,
 * then reads both profiles' values back through profileSetting.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.FamilyProfile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilePreferencesTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun playbackPreferenceIsSavedForTheManagedProfileOnly() {
        rule.enterHome()
        // Saved after Home is reached and before Profiles is opened, so the list shows her; the id
        // "ana" is the key the checks below read.
        FamilyProfile("ana", "Ana", avatar = 3, entryPinEnabled = false).also(vm.repo.family::save)
        rule.tap("Profiles")
        rule.tap("Ana")
        rule.tap("Settings for this profile")
        rule.waitForText("Settings for Ana")
        rule.tap("Playback")
        rule.waitForText("Play next episode automatically")
        rule.tap("Subtitles")
        // Polled because the tap's write can land after the click returns; the default passed is
        // "Desactivados", so this passes only once "Activado" is actually stored for "ana".
        rule.waitUntil(5_000) { vm.repo.profileSetting("ana", "subtitles", "Desactivados") == "Activado" }
        // The same default as above, so this passes while Principal has no stored value or still
        // holds "Desactivados".
        assertEquals("Desactivados", vm.repo.profileSetting("principal", "subtitles", "Desactivados"))
    }
}
