/*
 * Imports the demo source, opens a movie to check its year, genre, rating and plot, then opens the
 * series to check that choosing Season 2 shows only that season's episodes.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Movies and series: details, seasons and episodes. */
@RunWith(RobolectricTestRunner::class)
class BrowseCatalogTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read looks up the view model scoped to the activity the rule holds at that
     * moment.
     */
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun moviesAndSeriesShowTheirDetailsSeasonsAndEpisodes() {
        rule.importDemoSource()
        rule.tap("Movies")
        rule.waitForText("2019 · Documentales")
        rule.waitForText("★ 7.4")
        rule.awaitText("Un año en la vida de una montaña.")
        rule.runOnUiThread { vm.back() }
        rule.tap("Series")
        rule.awaitText("Season 2")
        rule.waitForText("La tormenta")
        rule.tap("Season 2")
        rule.waitForText("El regreso")
        // La tormenta was listed before Season 2 was chosen and must be gone afterwards.
        assertTrue(!rule.exists("La tormenta"))
    }
}
