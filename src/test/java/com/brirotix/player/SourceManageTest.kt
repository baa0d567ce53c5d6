/*
 * Covers a source's info page, its edit and its deletion, and defines savedCounts, which reads
 * per-kind counts for the single saved source from the repository's remote cache and throws if
 * there is none or more than one. The test imports the demo account, checks the provider details
 * on My sources, renames the source through the editor and saves, then deletes it only after the
 * confirmation dialog.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved entries per kind of the only source. */
internal fun AppRule.savedCounts(): Map<MediaKind, Int> =
    ViewModelProvider(activity)[DemoViewModel::class.java].repo.let { it.remote.cache.savedCounts(it.sources.single().id) }

@RunWith(RobolectricTestRunner::class)
class SourceManageTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun sourceInfoEditAndDeleteAfterConfirmation() {
        rule.importDemoSource()
        rule.tap("My sources")
        // waitForText matches substrings, so "Expires: 2" accepts any expiry text that begins that
        // way.
        for (text in listOf("Live TV: 5", "Movies: 4", "Series: 2", "Status: Active", "Expires: 2", "Connections in use / maximum: 0 / 2")) rule.waitForText(text)
        rule.tap("Edit source")
        rule.tap("Source name")
        // Replacement overwrites the current name instead of appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("Renamed")
        rule.onNodeWithTag("editor-ok").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Save")
        rule.waitForText("Source validated and saved.")
        // 11 is the 5 live, 4 movie and 2 series entries listed above; saving the edit leaves the
        // imported index whole.
        assertEquals(11, vm.index.all.size)
        // Cancel skips the re-download; the new name is checked as already stored.
        rule.tap("Cancel")
        assertEquals("Renamed", vm.repo.sources.single().name)
        rule.tap("My sources")
        rule.tap("Delete source")
        rule.waitForText("This account and its local data will be removed.")
        // Still one source while the dialog is open: removal waits for Confirm.
        assertEquals(1, vm.repo.sources.size)
        rule.tap("Confirm")
        rule.waitForText("Source deleted.")
        assertTrue(vm.repo.sources.isEmpty())
    }
}
