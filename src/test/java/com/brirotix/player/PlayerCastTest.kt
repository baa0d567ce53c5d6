/*
 * Enables movie metadata with a key, plays a movie, and checks that the cast panel lists an actor
 * whose profile opens with its details and photo. The init block sets the brirotix.tmdb.base
 * property before the rule creates the activity, so metadata requests go to that base.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerCastTest {
    init {
        newAppProcess()
        System.setProperty("brirotix.tmdb.base", tmdbStandIn())
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun castPanelOpensAnActorsProfile() {
        val vm = rule.importDemoSource()
        // Settings → Metadata: the user enters the TMDB key and enables it.
        rule.runOnUiThread { vm.tmdbKeyInput = "0123456789abcdef0123456789abcdef"; vm.configureTmdb() }
        // Configuring is done once tmdbConfigured is true and a notice has been set.
        rule.waitLonger { vm.tmdbConfigured && vm.notice != null }
        // The notice from configureTmdb is cleared before the Movies tap.
        rule.runOnUiThread { vm.notice = null }
        rule.tapExactly("Movies")
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.tap("Cast")
        // The cast panel is ready once playerPanel is "cast" and castLoading is false.
        rule.waitLonger { vm.playerPanel == "cast" && !vm.castLoading }
        rule.tapExactly("Ana Ruiz")
        rule.waitLonger { vm.personDetails?.name == "Ana Ruiz" }
        rule.waitForText("Sevilla")
        // The actor's photo, from the stand-in's https image base, replaces the placeholder.
        rule.waitLonger { rule.onAllNodesWithContentDescription("Ana Ruiz").fetchSemanticsNodes().isNotEmpty() }
    }
}
