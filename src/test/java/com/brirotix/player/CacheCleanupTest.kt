/*
 * Writes a 1536-byte file into the activity's cache directory before Home opens. It then checks
 * that the data and cleanup page measures that file, that cleaning old cache reports it as kept,
 * and that the last update can be viewed afterwards. The page is reached through the menu action,
 * and its notice is dismissed before the last-update entry is tapped.
 */
package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheCleanupTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun cacheIsMeasuredCleanedAndTheLastUpdateShown() {
        // 1536 bytes is 1.5 × 1024, so both the measured size and the kept size read 1.5 KB.
        File(rule.activity.cacheDir, "sample.bin").writeBytes(ByteArray(1536))
        rule.enterHome()
        rule.runOnUiThread { androidx.lifecycle.ViewModelProvider(rule.activity)[DemoViewModel::class.java].menuAction() }
        rule.tap("Data & cleanup")
        rule.waitForText("Managed cache: 1.5 KB")
        rule.tap("Clean old cache")
        rule.tap("Confirm")
        rule.waitForText("Cache kept: 1.5 KB")
        rule.onNodeWithTag("notice-ok").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("View last update")
        rule.waitForText("Local profile preparation")
    }
}
