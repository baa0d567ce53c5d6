package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brirotix.player.domain.MediaKind
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateKeepsDataTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aKindThatFailsKeepsItsPreviousData() {
        val data = File("target/provider-data-failing").apply { deleteRecursively() }
        File("stubs/provider-data").copyRecursively(data)
        rule.importDemoSource(data.path)
        val file = File(data, "provider.json")
        file.writeText(JSONObject(file.readText()).put("series", JSONObject.NULL).toString())
        rule.tap("Update sources")
        rule.waitForText("previous data kept", 30_000)
        assertEquals(mapOf(MediaKind.CHANNEL to 5, MediaKind.MOVIE to 4, MediaKind.SERIES to 2), rule.savedCounts())
    }
}
