/*
 * Searches for "faro" after importing the demo source, narrows the results to the Series kind and
 * the Drama category, and opens the first "El Faro" node to reach its details page. Text goes in
 * through the shared editor confirmed with "editor-ok", and each step waits on the screen or on
 * the view model before the next tap.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search: results by kind and category, a result opens. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun searchGivesResultsByKindAndCategoryAndOpensASeries() {
        rule.importDemoSource()
        rule.tap("⌕")
        // Called on the UI thread so the editor field that the next line types into is open.
        rule.runOnUiThread { vm.menuAction() } // the Menu key
        rule.onNode(hasSetTextAction()).performTextInput("faro")
        rule.onNodeWithTag("editor-ok").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Search total: 1")
        // The total can show before searching ends, so the kind filter is tapped only once the
        // flag clears.
        rule.waitUntil { !vm.searching }
        rule.tap("Series")
        rule.waitForText("All categories")
        rule.onNodeWithTag("search-cat-Drama").performSemanticsAction(SemanticsActions.OnClick)
        // Index 0 because the title can show on more than one node; the first one is clicked.
        rule.onAllNodesWithText("El Faro")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil { vm.page == Page.TITLE_DETAILS }
        // awaitText runs the main looper's delayed work, so the details load that shows the
        // seasons gets to run.
        rule.awaitText("Season 1")
    }
}
