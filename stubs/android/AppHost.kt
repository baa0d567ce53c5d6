// Stand-in for the device that hosts the app: boots MainActivity under Robolectric (the real
// manifest, resources and assets), plays the steps given in -Dsteps (separated by ';'), prints the
// texts on screen after each step and saves screenshots. It does the host's part only.
//   KEY            a key press, by KeyEvent name without KEYCODE_ (DPAD_DOWN, DPAD_CENTER, BACK, MENU …)
//   hold:KEY       a long press (1.5 s)
//   click:TEXT     clicks the first node showing TEXT
//   type:TEXT      types TEXT into the text field on screen
//   wait:MS        lets MS milliseconds pass
//   shot:NAME      saves NAME.png in -Dshots (default target/shots)
// Run: mvn -B -q test -Dtest=AppHost -Dsteps='wait:3000;shot:intro;DPAD_CENTER'
package com.brirotix.player.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brirotix.player.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class AppHost {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val steps = System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        val shots = File(System.getProperty("shots") ?: "target/shots").apply { mkdirs() }
        // The host moves Compose's clock itself, so endless animations (a blinking cursor) don't
        // keep it from ever being idle.
        rule.mainClock.autoAdvance = false
        pass(500)
        for (step in steps) {
            val (verb, arg) = if (':' in step) step.substringBefore(':') to step.substringAfter(':') else step to ""
            when (verb) {
                "wait" -> pass(arg.toLong())
                "click" -> rule.onAllNodesWithText(arg, substring = true, useUnmergedTree = true)[0].performClick()
                "type" -> rule.onAllNodes(hasSetTextAction())[0].performTextInput(arg)
                "shot" -> shot(File(shots, "$arg.png"))
                "hold" -> key(arg, 1_500)
                else -> key(step, 0)
            }
            pass(300)
            println("== $step")
            screenTexts().forEach { println("   $it") }
        }
    }

    private fun key(name: String, holdMs: Long) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
        rule.runOnUiThread {
            // Robolectric starts in touch mode, where Compose controls take no focus.
            val content = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            if (!content.hasFocus()) content.requestFocusFromTouch()
            val now = SystemClock.uptimeMillis()
            rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        }
        if (holdMs > 0) pass(holdMs)
        rule.runOnUiThread {
            val now = SystemClock.uptimeMillis()
            rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        }
    }

    // Lets time pass for the app's main thread (virtual clock) and its background work (real time).
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 50)
            Thread.sleep(slice)
            rule.mainClock.advanceTimeBy(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        }
        rule.waitForIdle()
    }

    private fun screenTexts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes(false).flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }))
            .filter(String::isNotBlank)
            .map { if (c.getOrNull(SemanticsProperties.Focused) == true) "> $it" else it }
        return own + node.children.flatMap { texts(it) }
    }

    private fun shot(file: File) {
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("saved ${file.path}")
    }
}
