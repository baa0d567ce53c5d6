package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun connectionTestMeasuresTheStandInAndKeepsTheResult() {
        System.setProperty("brirotix.speedtest.base", standIn("speedtest_server.py"))
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        rule.enterHome()
        rule.runOnUiThread { vm.menuAction() }
        rule.tap("Connection test")
        rule.tap("Test connection")
        // Measuring makes real transfers, so up to 30 seconds are allowed.
        rule.waitForText("Mbps", 30_000)
        rule.waitForText("Data transferred: ")
        // Decoding the stored string and comparing it with connectionResult shows the result was
        // saved, not only shown.
        val kept = ConnectionHistory.decode(vm.repo.profileSetting(vm.profile.id, ConnectionHistory.KEY, ""))
        assertEquals(vm.connectionResult, kept)
    }
}
