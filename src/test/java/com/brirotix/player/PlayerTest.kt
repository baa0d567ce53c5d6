package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From Home, adds the provider stand-in's demo account and imports it; returns the view model. */
internal fun AppRule.importDemoSource(data: String = "stubs/provider-data"): DemoViewModel {
    val server = standIn("provider_server.py", "--data", data)
    enterHome()
    addXtream(server)
    waitForText("Confirm")
    tap("Confirm")
    waitLonger { onAllNodesWithText("Update result").fetchSemanticsNodes().isNotEmpty() }
    tapExactly("OK")
    return ViewModelProvider(activity)[DemoViewModel::class.java]
}

/** Waits while letting the main thread's delayed work run (the app's timers and delays). */
internal fun AppRule.waitLonger(ms: Long = 30_000, condition: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

/** Presses Back until the player is left: Back closes the controls first. */
internal fun AppRule.leavePlayer(vm: DemoViewModel) = waitLonger(5_000) {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    vm.page != Page.PLAYER
}

/** Clicks the first control whose text is exactly [text]. */
internal fun AppRule.tapExactly(text: String) = onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    // The runtime is one per process; each test starts as a new install.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun channelPlaysZapsAndMoviePausesAndResumes() {
        val vm = rule.importDemoSource()
        rule.tapExactly("Live TV")
        rule.tapExactly("Canal Noticias 24")
        rule.tapExactly("Play")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.tap("Next channel")
        rule.waitLonger { vm.session?.entry?.item?.title.orEmpty().startsWith("Mundo Deporte") }
        rule.leavePlayer(vm)
        rule.runOnUiThread { vm.back(); vm.back() }
        rule.tapExactly("Movies")
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        rule.tap("Pause")
        rule.waitUntil(5_000) { !vm.isPlaying }
        val movie = vm.session!!.entry
        val stopped = rule.runOnUiThread { vm.player.currentPosition }
        rule.leavePlayer(vm)
        assertEquals(stopped, vm.progress(movie)?.positionMs)
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
        assertEquals(true, rule.runOnUiThread { vm.player.currentPosition } >= stopped)
    }
}
