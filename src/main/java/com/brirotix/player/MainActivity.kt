package com.brirotix.player

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val vm: DemoViewModel by viewModels()
    private var heldKey: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.mobileKeyDispatch = ::remoteKey
        vm.mobileWindows.activityRoot = window.decorView.rootView
        setContent { DemoApp(vm) { finish() } }
        openReminder(intent)
        // Reminder and backup notifications need the user's consent from Android 13; asked at the start.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openReminder(intent)
    }

    override fun onStart() {
        super.onStart()
        // After a restore or a recovery ("reloaded"), the services and the view model start again
        // from the restored settings, and the old view model saves nothing over them.
        val backup = getSharedPreferences("backup_state_v1", MODE_PRIVATE)
        if (backup.getBoolean("reloaded", false) && backup.edit().remove("reloaded").commit()) {
            vm.skipPersistence = true
            PlayerRuntime.invalidate()
            viewModelStore.clear()
            return recreate()
        }
        vm.onStart()
    }

    override fun onStop() {
        vm.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        vm.mobileKeyDispatch = null
        super.onDestroy()
    }

    // A reminder's notification opens startpoint://open-reminder/<id> with the id as extra "reminder".
    private fun openReminder(intent: Intent?) {
        val id = intent?.getStringExtra("reminder") ?: intent?.data?.takeIf { it.host == "open-reminder" }?.lastPathSegment
        id?.let(vm::notification)
    }

    // Remote keys from a paired phone become key events; CANCEL releases a key still held.
    private fun remoteKey(name: String, phase: String) {
        val code = when (name) {
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
            "BACK" -> KeyEvent.KEYCODE_BACK
            else -> {
                heldKey?.let { send(KeyEvent.ACTION_UP, it, flags = KeyEvent.FLAG_CANCELED) }
                heldKey = null
                return
            }
        }
        when (phase) {
            "down" -> { heldKey = code; send(KeyEvent.ACTION_DOWN, code) }
            "repeat" -> send(KeyEvent.ACTION_DOWN, code, repeat = 1)
            "up" -> { heldKey = null; send(KeyEvent.ACTION_UP, code) }
            else -> { send(KeyEvent.ACTION_DOWN, code); send(KeyEvent.ACTION_UP, code) }
        }
    }

    private fun send(action: Int, code: Int, repeat: Int = 0, flags: Int = 0) {
        val now = SystemClock.uptimeMillis()
        val event = KeyEvent(now, now, action, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags)
        // A dialog that holds the keys gets them in its own window.
        vm.mobileWindows.dialogRoot()?.dispatchKeyEvent(event) ?: dispatchKeyEvent(event)
    }
}
