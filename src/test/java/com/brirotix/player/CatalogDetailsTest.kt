package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CatalogDetailsTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun movieInfoAndSeriesEpisodesLoadOnDemand() {
        val vm = rule.importDemoSource()
        // The title lists pick the focused title; the small test screen is in touch mode, so pick as focus does,
        // then let the main looper's clock pass the short wait before a details request.
        fun pick(title: String) {
            rule.runOnUiThread { vm.pick(vm.index.all.first { it.item.title == title }) }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        }
        rule.tap("Movies")
        pick("La Montaña Azul")
        rule.waitForText("0:04")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Series")
        pick("El Faro")
        rule.waitForText("Season 2")
        rule.waitForText("La tormenta")
    }
}
