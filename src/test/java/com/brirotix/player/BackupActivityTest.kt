package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.brirotix.player.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupActivityTest {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<BackupActivity>()

    // Backup steps run on Dispatchers.IO; wait until the runner clears busy.
    private fun settle() {
        repeat(150) { rule.waitForIdle(); if (!rule.activity.busy) return; Thread.sleep(200) }
        rule.waitForIdle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).also { it.performScrollTo() }.performClick()
        settle()
    }

    private fun password() {
        repeat(8) { rule.onNodeWithText("a").performClick() }
        rule.onNodeWithText("Listo").performClick()
        settle()
    }

    @Test
    fun pinUnlocksThenAFullBackupIsCreatedAndVerified() {
        listOf("1", "2", "3", "4").forEach { rule.onNodeWithText(it).performClick() }
        settle()
        assertTrue(rule.activity.unlocked)
        click("Crear respaldo completo")
        assertEquals("create", rule.activity.view)
        click("Crear con contraseña")
        password()
        assertEquals("file", rule.activity.view)
        assertTrue(rule.activity.chosen!!.exists())
        click("Revisar archivo y restaurar")
        password()
        assertEquals("restore", rule.activity.view)
        click("Revisar cambios")
        assertTrue(rule.activity.plan != null)
    }
}
