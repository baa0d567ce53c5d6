/*
 * Checks what an update does when one media kind fails. The demo source is imported from a copy of
 * its provider data, and then the series entry in that copy is set to JSON null, so the next
 * update fails for series only. One test expects every kind to keep its earlier count. The other
 * makes the saved series rows unreadable and deletes library_v2, so the library can't be opened.
 * It then restores the rows and expects Try again to open the library with all 11 items.
 */
package com.brirotix.player

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.brirotix.player.domain.MediaKind
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateKeepsDataTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Imports the demo account from a copy of its data, then makes the provider fail its series. */
    private fun importThenFailSeries(): DemoViewModel {
        val data = providerDataCopy("provider-data-failing")
        val vm = rule.importDemoSource(data.path)
        data.editProviderJson { it.put("series", JSONObject.NULL) }
        return vm
    }

    @Test
    fun aKindThatFailsKeepsItsPreviousData() {
        importThenFailSeries()
        rule.tap("Update sources")
        rule.waitForText("previous data kept", 30_000)
        // The counts from the import: 5 channels, 4 movies and 2 series. Series keeps its 2 even
        // though its update failed.
        assertEquals(mapOf(MediaKind.CHANNEL to 5, MediaKind.MOVIE to 4, MediaKind.SERIES to 2), rule.savedCounts())
    }

    @Test
    fun theSavedLibraryThatFailsToOpenIsOpenedAgainOnTryAgain() {
        val vm = importThenFailSeries()
        // The kept series rows become unreadable, so the library can't be opened after the update.
        val db = SQLiteDatabase.openDatabase(rule.activity.getDatabasePath("provider_cache_v1.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        // Each series row's rowid and payload are read before being overwritten, so that each one
        // can be written back before Try again.
        val saved = db.rawQuery("SELECT rowid,payload FROM catalog WHERE kind=?", arrayOf("SERIES")).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList() }
        db.execSQL("UPDATE catalog SET payload=? WHERE kind=?", arrayOf("unreadable", "SERIES"))
        File(rule.activity.filesDir, "library_v2").deleteRecursively()
        rule.tap("Update sources")
        rule.waitForText("Unable to open the saved library.", 30_000)
        saved.forEach { (row, payload) -> db.execSQL("UPDATE catalog SET payload=? WHERE rowid=?", arrayOf(payload, row)) }
        db.close()
        rule.tap("Try again")
        // 11 is the 5 + 4 + 2 items counted in the other test.
        rule.waitLonger { vm.index.all.size == 11 }
        assertTrue(rule.onAllNodesWithText("Unable to open the saved library.").fetchSemanticsNodes().isEmpty())
    }
}
