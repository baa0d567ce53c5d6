/*
 * Exercises the settings reached from Home through the Menu key: general choices, the values page
 * opened by holding OK, playback options, subtitle customisation and its reset, clearing history,
 * and the About text. openSettings enters Home as a new user and waits for "App color", so each
 * test starts on the settings page. Checks read stored values back through the view model or the
 * repository, mostly with a default that differs from the expected value, so they fail if nothing
 * was written.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    /** From Home, the Menu key opens the settings (the call the key makes). */
    private fun openSettings(section: String? = null) {
        rule.enterHome()
        rule.runOnUiThread { vm.menuAction() }
        rule.waitForText("App color")
        // A null section stays on the first settings page; otherwise the named section is tapped.
        section?.let { rule.tap(it) }
    }

    @Test
    fun generalSettingsChangeAndTheValuesPageAppliesOne() {
        openSettings()
        rule.tap("App color")
        rule.tap("Home preview: Movies")
        // One tap on each row is enough to store the values asserted here; the defaults passed
        // differ from them.
        assertEquals("Blue", vm.setting("theme", "Cyan"))
        assertEquals("Activado", vm.setting("preview-MOVIE", "Desactivado"))
        // Holding OK on a setting opens its values as a page.
        rule.hold(rule.onNodeWithText("Recently added"))
        // The page is confirmed before "30" is tapped so that tap hits the values page's option.
        rule.waitUntil { vm.page == Page.CHOICES }
        rule.tap("30")
        assertEquals("30", vm.setting("latest-limit", "100"))
        // The check after it shows Back from the values page returns to SETTINGS.
        rule.runOnUiThread { vm.back() }
        rule.waitUntil { vm.page == Page.SETTINGS }
    }

    @Test
    fun playbackSettingsAreKept() {
        openSettings("Playback")
        rule.tap("Buffer")
        rule.tap("Default player")
        rule.tap("Alternative")
        assertEquals("Rápido", vm.setting("buffer", "Estándar"))
        assertEquals("Alternativo", vm.setting("playback-engine", "Principal"))
    }

    @Test
    fun captionsAreCustomisedThenReset() {
        openSettings("Customize subtitles")
        rule.tap("Size")
        // Subtitle values are kept per profile, so they are read with the current profile's id
        // rather than through vm.setting.
        val owner = vm.profile.id
        // A single tap on "Size" stores 125 in place of 100 and also turns caption-custom on.
        assertEquals("125", vm.repo.profileSetting(owner, "caption-size", "100"))
        assertEquals("Activado", vm.repo.profileSetting(owner, "caption-custom", "Desactivado"))
        rule.tap("Reset subtitles")
        // caption-size passes whether the key was rewritten or removed, while caption-custom's
        // default below is "Activado", so that check needs a stored "Desactivado".
        assertEquals("100", vm.repo.profileSetting(owner, "caption-size", "100"))
        assertEquals("Desactivado", vm.repo.profileSetting(owner, "caption-custom", "Activado"))
    }

    @Test
    fun clearHistoryEmptiesTheProfilesRecents() {
        val server = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        rule.addXtream(server)
        rule.waitForText("Update this source now?")
        // Cancel keeps the source saved without importing it, which is enough for a source id.
        rule.tap("Cancel")
        val source = vm.visibleSources.single().id
        // A recent entry for item "1001" is written straight into the repository so the history
        // has something to clear.
        vm.repo.recent("1001", source)
        rule.runOnUiThread { vm.menuAction() }
        rule.tap("Data & cleanup")
        rule.tap("Clear history")
        rule.tap("Confirm")
        // The clear can finish after the confirm tap returns, hence the polling.
        rule.waitUntil { vm.repo.recents(source).isEmpty() }
    }

    @Test
    fun aboutShowsTheVersion() {
        openSettings("About")
        // Only the label prefix is matched, so any version string passes.
        rule.waitForText("Version: ")
    }
}
