package com.brirotix.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.LocalPairing
import com.brirotix.player.domain.MobileCipher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.SecureRandom
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PhoneTypingTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** The phone's side: one HTTP request to the TV's editor server (as pair.js and input.js make them). */
    private fun post(url: String, body: String): String =
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            inputStream.use { String(it.readBytes()) }
        }

    @Test
    fun pairedPhoneTypesIntoTheOpenFieldAndSendsKeys() {
        // The host's part: this machine's loopback is the active network's address.
        val connectivity = rule.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8)) })
        val vm = ViewModelProvider(rule.activity)[DemoViewModel::class.java]
        rule.enterHome()
        rule.tap("Add source")
        rule.tap("Xtream Codes")
        rule.tap("Source name")
        rule.tap("Type on the phone")
        rule.waitForText("http://127.0.0.1:")
        val base = rule.onAllNodesWithText("http://127.0.0.1:", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        assertTrue(URL(base).readText().contains("pair.js"))
        // Diffie-Hellman pairing: the TV shows the code both sides derive, the user allows it.
        val secret = BigInteger(320, SecureRandom())
        val offer = JSONObject(post(base + "pair", JSONObject().put("publicKey", BigInteger.TWO.modPow(secret, LocalPairing.PRIME).toString(16)).toString()))
        val shared = LocalPairing.sharedKey(BigInteger(offer.getString("publicKey"), 16).modPow(secret, LocalPairing.PRIME))
        rule.waitForText(LocalPairing.verification(shared))
        rule.onNodeWithTag("pair-allow").performSemanticsAction(SemanticsActions.OnClick)
        val status = JSONObject(post(base + "pair-status", JSONObject().put("ticket", offer.getString("ticket")).toString()))
        assertEquals("approved", status.getString("state"))
        val session = MobileCipher(Base64.getUrlDecoder().decode(MobileCipher(shared).open(status.getString("payload"))))
        // Typing: the sealed text is confirmed into the open field.
        post(base + "input", session.seal(JSONObject().put("action", "confirm").put("seq", 1).put("value", "Phone list").toString()))
        // The TV applies it once the reply is written (posted to the main thread).
        Thread.sleep(300)
        rule.waitForIdle()
        assertEquals("Phone list", vm.wizardName)
        // A remote key from the phone: Back leaves the wizard's fields for its first step.
        post(base + "input", session.seal(JSONObject().put("action", "remote").put("seq", 2).put("key", "BACK").toString()))
        Thread.sleep(300)
        rule.waitForIdle()
        assertEquals(0, vm.wizardStep)
    }
}
