/*
 * Adds a movie to favourites, checks that the Favorites page counts one and shows nothing under
 * Series, then removes it from the Movies filter and checks that the count drops to zero. vm is a
 * getter, so each use asks the provider for the activity's view model.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourites: add, browse by kind, remove. */
@RunWith(RobolectricTestRunner::class)
class FavoriteTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun favoritesAreAddedBrowsedByKindAndRemoved() {
        rule.importDemoSource()
        rule.tap("Movies")
        rule.tap("Add to Favorites")
        rule.waitForText("Remove from Favorites")
        rule.runOnUiThread { vm.back() }
        rule.tap("Favorites")
        rule.waitForText("1 favorites")
        rule.tap("Series")
        rule.waitForText("No matching items.")
        rule.tap("Movies")
        rule.tap("Remove from Favorites")
        rule.waitForText("0 favorites")
    }
}
