/*
 * Drives the title actions that the Menu key opens, along with the personal folders built from
 * them. A movie is marked watched after a confirmation and filed into a new folder; the folder is
 * then renamed and deleted. The Menu key is simulated by calling menuAction on the UI thread while
 * a title has focus, so the actions apply to that title.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Title actions on the Menu key and personal folders. */
@RunWith(RobolectricTestRunner::class)
class FolderTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun menuKeyActionsMarkWatchedAndFileTitlesInPersonalFolders() {
        rule.importDemoSource()
        rule.tap("Movies")
        // Focus goes to the first node with this title so the menu acts on it.
        rule.onAllNodesWithText("La Montaña Azul")[0].performSemanticsAction(SemanticsActions.RequestFocus)
        rule.runOnUiThread { vm.menuAction() } // the Menu key
        rule.waitForText("View details")
        // Index 1 picks the second node with this text, because more than one node carries it once
        // the menu is open.
        rule.onAllNodesWithText("Mark as watched")[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.awaitText("as completed?")
        rule.tap("Confirm")
        rule.awaitText("Remove watched mark")
        rule.runOnUiThread { vm.menuAction() }
        rule.waitForText("View details")
        // Index 1 again targets the menu's own Folders entry among the nodes with that text.
        rule.onAllNodesWithText("Folders")[1].performSemanticsAction(SemanticsActions.OnClick)
        // Entering a name in the + New folder field creates the folder, and tapping its listed ○
        // Viaje entry files the title into it.
        rule.enter("+ New folder", "Viaje")
        rule.tap("○ Viaje")
        rule.tap("Done")
        // Two backs are needed before the Personal folders shortcut can be tapped.
        rule.runOnUiThread { vm.back(); vm.back() }
        rule.tap("Personal folders")
        rule.waitForText("1 titles")
        rule.tap("Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("Cine")
        rule.onNodeWithTag("editor-ok").performSemanticsAction(SemanticsActions.OnClick)
        // The renamed folder must show both its new name and the title filed in it.
        rule.waitUntil { rule.exists("Cine") && rule.exists("La Montaña Azul") }
        rule.tap("Delete")
        rule.tap("Confirm")
        // With the only folder deleted, the empty-state hint appears.
        rule.waitForText("Create a folder and add titles")
    }
}
