/*
 * Checks that a source whose last successful update is older than the update interval is updated
 * when its profile opens. It does this by backdating the source's success time in provider_sync_v1
 * and then switching back into the Principal profile.
 */
package com.brirotix.player

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateWhenDueTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aSourceDueIsUpdatedWhenTheProfileOpens() {
        val vm = rule.importDemoSource()
        val id = vm.repo.sources.single().id
        // The last full update three days ago is past the default "update-days" of 2.
        rule.activity.getSharedPreferences("provider_sync_v1", Context.MODE_PRIVATE).edit()
            .putLong("success.$id", System.currentTimeMillis() - 3 * 86_400_000L).remove("attempt.$id").commit()
        // switchProfile runs on the UI thread, and the profile picker then needs a tap on
        // Principal.
        rule.runOnUiThread { vm.switchProfile() }
        rule.tap("Principal")
        rule.waitForText("Update result", 30_000)
    }
}
