package com.brirotix.player

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    // The runtime is one per process; each test starts as a new install.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun reminderFromTheGuideFiresANotificationThatOpensIt() {
        val vm = rule.importDemoSource()
        // The user allows the app's notifications, which the app asked for at its start (Android 13 and later).
        rule.allowRequestedPermissions()
        rule.tapExactly("TV guide")
        rule.waitForText("channels with guide")
        val next = vm.onAirAndNext("Canal Noticias 24").second
        rule.tapExactly(next.title)
        rule.tap("10 min")
        rule.waitForText("Reminder saved: 10 min before.")
        rule.tapExactly("🔔")
        rule.waitForText(next.title)
        // The alarm goes off: AlarmManager sends its intent to SportAlarmReceiver.
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.last().operation!!.send()
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.waitLonger { notifications.allNotifications.isNotEmpty() }
        assertEquals(next.title, notifications.allNotifications[0].extras.getString("android.title"))
        rule.waitLonger { vm.confirmation?.text.orEmpty().startsWith(next.title) }
        rule.tap("Cancel")
        // The user opens the notification.
        val open = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, open) }
        rule.waitLonger { vm.page == Page.GUIDE && vm.guidePosition.time == next.start }
    }
}
