package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** Waits for [text] while the app's clock runs on the main thread, so its delayed work (such as the details load) runs as on a device. */
internal fun AppRule.awaitText(text: String) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Adds an Xtream account through the wizard (from Home or My sources) and imports it, as a new user does. */
internal fun AppRule.importXtream(server: String, name: String = "Demo", user: String = "demo", password: String = "demo123") {
    addXtream(server, name, user, password)
    waitForText("Update this source now?")
    tap("Confirm")
    waitForText("Update result", 30_000)
    onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
    val vm = ViewModelProvider(activity)[DemoViewModel::class.java]
    waitUntil(10_000) { !vm.libraryLoading && vm.index.all.isNotEmpty() }
}
