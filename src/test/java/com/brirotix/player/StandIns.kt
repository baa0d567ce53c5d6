package com.brirotix.player

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.brirotix.player.stubs.AndroidKeyStoreStandIn
import com.brirotix.player.stubs.VideoDecoderStandIn
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.net.ServerSocket
import java.net.Socket

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * A new app process for each test in this JVM: Robolectric gives each test a new Application, but
 * lifecycle's AndroidViewModelFactory and PlayerRuntime keep the first test's in static fields.
 */
internal fun newAppProcess() {
    AndroidKeyStoreStandIn.install()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    PlayerRuntime.invalidate()
    VideoDecoderStandIn.install()
}

/** Starts a stand-in server from stubs/ on a free port of this machine; returns its base URL. */
fun standIn(script: String, vararg args: String): String {
    val port = ServerSocket(0).use { it.localPort }
    val process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + args)
        .redirectOutput(File("target/$script.log")).redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return "http://127.0.0.1:$port"; Thread.sleep(50) }
    error("$script did not start")
}

/** Starts the TMDB stand-in over TLS with the certificate the build makes, trusted by this JVM; returns its base URL. */
fun tmdbStandIn(): String {
    System.setProperty("javax.net.ssl.trustStore", "target/tmdb-trust.jks")
    return standIn("tmdb_server.py", "--data", "stubs/tmdb-data", "--certfile", "target/tmdb-cert.pem",
        "--keyfile", "target/tmdb-key.pem").replace("http:", "https:")
}

fun AppRule.waitForText(text: String, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the control showing [text], wherever it lies on the small test screen. */
fun AppRule.tap(text: String) = onNodeWithText(text, substring = true).performSemanticsAction(SemanticsActions.OnClick)

/** A new user's first run, from the intro to Home as Principal. */
fun AppRule.enterHome() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    tap("Set up as new device")
    tap("Principal")
    waitForText("Your library")
}

/** Opens the text field labelled [label] and enters [text] through the editor. */
fun AppRule.enter(label: String, text: String) {
    tap(label)
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithTag("editor-ok").performSemanticsAction(SemanticsActions.OnClick)
}

/** Fills the Xtream wizard (from Home or My sources) and saves it, as a new user does. */
fun AppRule.addXtream(server: String, name: String = "Demo", user: String = "demo", password: String = "demo123") {
    tap("Add source")
    tap("Xtream Codes")
    enter("Source name", name)
    enter("Server (HTTP", server)
    enter("Username", user)
    enter("Password", password)
    tap("Save")
}

/** Adds an Xtream account through the wizard (from Home or My sources) and imports it, as a new user does. */
internal fun AppRule.importXtream(server: String, name: String = "Demo", user: String = "demo", password: String = "demo123"): DemoViewModel {
    addXtream(server, name, user, password)
    waitForText("Update this source now?")
    tap("Confirm")
    waitForText("Update result", 30_000)
    return closeUpdateResult()
}

/** Closes the update result with OK and waits for the imported library; returns the view model. */
internal fun AppRule.closeUpdateResult(): DemoViewModel {
    onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
    return ViewModelProvider(activity)[DemoViewModel::class.java].also(::waitForLibrary)
}

/** Waits until the library has loaded and holds titles. */
internal fun AppRule.waitForLibrary(vm: DemoViewModel) = waitUntil(10_000) { !vm.libraryLoading && vm.index.all.isNotEmpty() }

/** A fresh copy of the provider stand-in's demo data in target/[name], for a test that changes it. */
internal fun providerDataCopy(name: String) = File("target/$name").apply { deleteRecursively(); File("stubs/provider-data").copyRecursively(this) }

/** Rewrites the provider.json of a data folder as [edit] changes it. */
internal fun File.editProviderJson(edit: (JSONObject) -> Unit) = File(this, "provider.json").let { it.writeText(JSONObject(it.readText()).also(edit).toString()) }

/** From the first run to Home with the provider stand-in's demo account imported; returns the view model. */
internal fun AppRule.importDemoSource(data: String = "stubs/provider-data"): DemoViewModel {
    enterHome()
    return importXtream(standIn("provider_server.py", "--data", data))
}

/** Answers the permission request that the app made, as a user who allows it. */
internal fun AppRule.allowRequestedPermissions() =
    shadowOf(activity).lastRequestedPermission?.let { shadowOf(activity.application).grantPermissions(*it.requestedPermissions) }

/** Waits while letting the main thread's delayed work run (the app's timers and delays). */
internal fun AppRule.waitLonger(ms: Long = 30_000, condition: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

/** Waits for [text] while the app's clock runs, so its delayed work (such as the details load) runs as on a device. */
internal fun AppRule.awaitText(text: String) = waitLonger(15_000) { exists(text) }

internal fun AppRule.exists(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Clicks the first control whose text is exactly [text]. */
internal fun AppRule.tapExactly(text: String) = onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

/** Scrolls the list holding [text] (below the small test screen) to it and clicks it. */
internal fun AppRule.tapInList(text: String) {
    val lists = onAllNodes(hasScrollToNodeAction())
    (0 until lists.fetchSemanticsNodes().size).first { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    tap(text)
}

/** Holds OK on [node] for [ms], as on the remote. */
internal fun AppRule.hold(node: SemanticsNodeInteraction, ms: Long = 2_100) {
    runOnUiThread { activity.window.decorView.requestFocusFromTouch() }
    node.performSemanticsAction(SemanticsActions.RequestFocus)
    val down = SystemClock.uptimeMillis()
    runOnUiThread {
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
    }
}

/** Types [pin] on the PIN pad. */
internal fun AppRule.pin(pin: String) = pin.forEach { onNodeWithTag("pin-$it").performSemanticsAction(SemanticsActions.OnClick) }

/** Presses Back until the player is left: Back closes the controls first. */
internal fun AppRule.leavePlayer(vm: DemoViewModel) = waitLonger(5_000) {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    vm.page != Page.PLAYER
}
