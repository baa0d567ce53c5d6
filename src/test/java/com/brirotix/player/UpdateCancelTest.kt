package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Cancelling an update that is under way: the progress screen's Cancel update and its confirmation. */
@RunWith(RobolectricTestRunner::class)
class UpdateCancelTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Volatile private var stalled = false
    private val held = mutableListOf<Socket>()

    /** Passes connections on to [server]; while [stalled] it holds them unanswered (a provider that is slow to answer) until [resume]. */
    private fun relay(server: String): String {
        val listener = ServerSocket(0)
        // Port 0 takes any free port. Each accepted connection is checked against stalled under
        // the held lock, the same lock resume takes, so a connection is either parked or passed
        // on, never missed between the two.
        thread(isDaemon = true) { while (true) listener.accept().let { synchronized(held) { if (stalled) held += it else pass(it, server) } } }
        return "http://127.0.0.1:${listener.localPort}"
    }

    private fun pass(client: Socket, server: String) {
        // Only the port after the last colon of server is read; the upstream host is always
        // 127.0.0.1.
        val upstream = Socket("127.0.0.1", server.substringAfterLast(':').toInt())
        thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) } }
        // The client socket is closed once the provider's reply ends, which tells the app the
        // response is over.
        thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()); client.close() } }
    }

    private fun resume(server: String) = synchronized(held) { stalled = false; held.forEach { pass(it, server) } }

    @Test
    fun anUpdateUnderWayIsCancelledAfterItsConfirmation() {
        val provider = standIn("provider_server.py", "--data", "stubs/provider-data")
        rule.enterHome()
        rule.addXtream(relay(provider))
        rule.waitForText("Update this source now?")
        stalled = true
        rule.tap("Confirm")
        rule.waitForText("Cancel update")
        rule.tap("Cancel update")
        rule.waitForText("Cancel this update?")
        rule.onNodeWithTag("confirm-yes").performSemanticsAction(SemanticsActions.OnClick)
        resume(provider)
        rule.waitForText("Update cancelled. Saved data is kept.", 20_000)
        // The cancelled update must leave nothing in the index and the view model no longer busy.
        assertTrue(!vm.busy && vm.index.all.isEmpty())
    }
}
