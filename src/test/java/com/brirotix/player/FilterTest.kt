/*
 * Opens the filter with the ⛛ button and picks Movies, which has four results. It narrows them to
 * two with the Action genre, then searches within those for "final", and finally clears all
 * filters to get back to four. Each step waits on visible text before the next tap.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Filter by genre, search within the results, clear. */
@RunWith(RobolectricTestRunner::class)
class FilterTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun filterByGenreSearchWithinResultsAndClear() {
        rule.importDemoSource()
        rule.tap("⛛")
        rule.awaitText("Movies (4 results)")
        rule.tap("Movies (4 results)")
        rule.waitForText("Risas en Casa")
        rule.tap("Action")
        rule.waitForText("Movies (2 results)")
        // Risas en Casa was listed among the four movies, so its absence shows that the genre
        // filter dropped it.
        assertTrue(!rule.exists("Risas en Casa"))
        rule.enter("Search these results", "final")
        // The search has to hide Solo Adultos and keep Persecución Final, whose title matches
        // "final".
        rule.waitUntil { !rule.exists("Solo Adultos") && rule.exists("Persecución Final") }
        rule.tap("Clear filters")
        rule.waitForText("Movies (4 results)")
        rule.waitForText("Choose Live TV, Movies or Series.")
    }
}
