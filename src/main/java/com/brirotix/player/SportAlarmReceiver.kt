/*
 * Handles an alarm broadcast by looking up the runtime's reminders on an IO coroutine, then
 * hopping to the main thread to fire the reminder named by the intent's "id" extra, or to
 * reschedule reminders when no id is present.
 */
package com.brirotix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SportAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so each path below must call
        // finish.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val reminders = PlayerRuntime.get(context).reminders
                val id = intent.getStringExtra("id")
                Handler(Looper.getMainLooper()).post {
                    // finish sits in finally so the broadcast is released even if fire or
                    // reschedule throws.
                    try { if (id == null) reminders.reschedule() else reminders.fire(id) } finally { pending.finish() }
                }
            } catch (_: Exception) {
                pending.finish()
            }
        }
    }
}
