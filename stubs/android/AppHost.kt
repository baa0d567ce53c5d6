// Stand-in for the device that hosts the app: boots MainActivity under Robolectric (the real
// manifest, resources and assets), plays the steps given in -Dsteps (separated by ';'), prints the
// texts on screen after each step and saves screenshots. It does the host's part only.
//   KEY            a key press, by KeyEvent name without KEYCODE_ (DPAD_DOWN, DPAD_CENTER, BACK, MENU …)
//   hold:KEY       a long press (2.5 s)
//   HOME           leaves the app and comes back to it, as the remote's Home key and the launcher do
//   click:TEXT     clicks the first node showing TEXT (the topmost window first), unless it is disabled
//   type:TEXT      puts TEXT in the text field on screen
//   wait:MS        lets MS milliseconds pass
//   shot:NAME      saves NAME.png in -Dshots (default target/shots)
//   pick:PATH      answers the system file picker the app opened with the file PATH (pick: cancels)
// It opens the app's activities that the app starts (BackupActivity) and returns from them when they
// finish, allows the permissions that the app requests (as a user who allows them); the device's
// local network is this machine's loopback address (127.0.0.1).
// Run: mvn -B -q test -Dtest=AppHost -Dsteps='wait:3000;shot:intro;DPAD_CENTER'
// It drives the windows and their semantics directly rather than through Compose's test rule,
// whose wait for idle never ends on a TV-sized screen once a dialog holds a text field.
package com.brirotix.player.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.brirotix.player.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class AppHost {
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var picker: Intent? = null

    @Test fun run() {
        AndroidKeyStoreStandIn.install()
        VideoDecoderStandIn.install()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8)) })
        val steps = System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        val shots = File(System.getProperty("shots") ?: "target/shots").apply { mkdirs() }
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        pass(500)
        for (step in steps) {
            val (verb, arg) = if (':' in step) step.substringBefore(':') to step.substringAfter(':') else step to ""
            when (verb) {
                "wait" -> pass(arg.toLong())
                "click" -> act(SemanticsActions.OnClick, arg) { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> arg in t.text } }
                    .action?.invoke() ?: println("(disabled) $arg")
                "type" -> act(SemanticsActions.SetText, arg) { SemanticsActions.SetText in it.config }.action!!.invoke(AnnotatedString(arg))
                "shot" -> shot(File(shots, "$arg.png"))
                "hold" -> key(arg, 2_500)
                "HOME" -> activities.last().pause().stop().restart().resume()
                "pick" -> shadowOf(activities.last().get()).receiveResult(picker!!.also { picker = null },
                    if (arg.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
                else -> key(step, 0)
            }
            pass(300)
            follow()
            println("== $step")
            windows().flatMap { roots(it) }.flatMap { texts(it) }.forEach { println("   $it") }
        }
    }

    // Opens the activity that the top one started, or waits for a pick: step; closes finished ones.
    private fun follow() {
        val top = activities.last()
        // The user allows the permissions that the app asks for (notifications, at its start).
        shadowOf(top.get()).lastRequestedPermission?.let { shadowOf(top.get().application).grantPermissions(*it.requestedPermissions) }
        if (top.get().isFinishing && activities.size > 1) {
            activities.removeAt(activities.lastIndex).pause().stop().destroy()
            activities.last().restart().resume()
            println("(back in ${activities.last().get().javaClass.simpleName})")
            return pass(300)
        }
        val started = shadowOf(top.get()).nextStartedActivityForResult?.intent?.takeIf { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return
        val type = started.component?.let { Class.forName(it.className).asSubclass(Activity::class.java) }
        if (type == null) return println("(the app asks for ${started.action}: pick:PATH answers)").also { picker = started }
        top.pause().stop()
        activities += Robolectric.buildActivity(type, started).setup()
        println("(opened ${type.simpleName})")
        pass(300)
    }

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    private fun roots(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> listOf(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    // The action that the first matching node (or the nearest node above it) offers, topmost window first.
    private fun <T : Function<Boolean>> act(key: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<T>>, what: String, match: (SemanticsNode) -> Boolean) =
        windows().reversed().flatMap { roots(it) }.flatMap { all(it) }.filter(match).firstNotNullOfOrNull { found ->
            generateSequence(found) { it.parent }.firstOrNull { key in it.config }
        }?.let { if (SemanticsProperties.Disabled in it.config) AccessibilityAction<T>(null, null) else it.config[key] }
            ?: error("Nothing on screen for $what")

    private fun key(name: String, holdMs: Long) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
        val window = windows().last()
        // Robolectric starts in touch mode, where Compose controls take no focus.
        if (!window.hasFocus()) window.requestFocusFromTouch()
        val down = SystemClock.uptimeMillis()
        window.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        if (holdMs > 0) pass(holdMs)
        window.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    // Lets time pass for the app's main thread (virtual clock) and its background work (real time).
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 50)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }))
            .filter(String::isNotBlank)
            .map { if (c.getOrNull(SemanticsProperties.Focused) == true) "> $it" else it }
        return own + node.children.flatMap { texts(it) }
    }

    private fun shot(file: File) {
        val views = windows()
        val bitmap = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
