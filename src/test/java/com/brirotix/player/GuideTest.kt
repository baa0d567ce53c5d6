package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brirotix.player.domain.Programme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** The programme on air now and the next one on [channel], from the guide the app imported. */
internal fun DemoViewModel.onAirAndNext(channel: String): Pair<Programme, Programme> {
    val entry = index.all.first { it.item.title == channel }
    val programmes = repo.remote.cache.programmes(library.group(entry)?.members?.firstOrNull() ?: entry).sortedBy { it.start }
    val now = Instant.now()
    return programmes.last { it.start <= now } to programmes.first { it.start > now }
}

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    // The runtime is one per process; each test starts as a new install.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun programmeToComeOffersAReminderAndOneOnAirPlays() {
        val vm = rule.importDemoSource()
        rule.tapExactly("TV guide")
        rule.waitForText("channels with guide")
        val (onAir, next) = vm.onAirAndNext("Canal Noticias 24")
        rule.tapExactly(next.title)
        rule.waitForText("Remind me")
        rule.tap("Cancel")
        rule.tapExactly(onAir.title)
        rule.waitLonger { vm.page == Page.PLAYER && vm.isPlaying }
    }
}
