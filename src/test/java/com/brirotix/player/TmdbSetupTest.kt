package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmdbSetupTest {
    // TmdbService reads the base when the app starts, so the stand-in is set before the activity.
    init { newAppProcess(); System.setProperty("brirotix.tmdb.base", tmdbStandIn()) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tapTag(tag: String) = rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun keyIsCheckedAgainstTmdbThenPreparationRunsAndTmdbIsDisabled() {
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        rule.enterHome()
        rule.runOnUiThread { vm.menuAction() }
        rule.tap("TMDB")
        rule.enter("TMDB API key", "f".repeat(32))
        rule.tap("Check and enable")
        rule.waitForText("Access rejected")
        rule.tap("TMDB API key")
        // Replacement clears the refused key before the accepted one goes in.
        rule.onNode(hasSetTextAction()).performTextReplacement("0123456789abcdef0123456789abcdef")
        tapTag("editor-ok")
        rule.tap("Check and enable")
        rule.waitForText("TMDB is ready")
        tapTag("notice-ok")
        rule.tap("Update catalog genres")
        // The start control is found by tag and then confirmed before preparation runs.
        tapTag("tmdb-prepare-start")
        rule.tap("Confirm")
        rule.waitForText("Update finished")
        rule.tap("Disable TMDB")
        // The key field showing again marks the disabled state before the flag is checked.
        rule.waitForText("TMDB API key")
        assertFalse(vm.tmdbConfigured)
    }
}
