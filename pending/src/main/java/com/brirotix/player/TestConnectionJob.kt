package com.brirotix.player

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private suspend fun DemoViewModel.testConnectionJob(scope: CoroutineScope, owner: String, serial: Int) {
    try {
        val result = ConnectionProbe.run {
            // Progress text is posted on the main thread and only while this run still matches the
            // profile and connectionSerial.
            withContext(Dispatchers.Main) {
                if (owner == profile.id && serial == connectionSerial) {
                    busyMessage = "${tr("Midiendo descarga", "Measuring download")} · $it"
                }
            }
        }
        // A cancelled scope stops here, before any result is stored.
        scope.ensureActive()
        if (owner == profile.id && serial == connectionSerial) {
            connectionResult = result
            repo.setProfileSetting(
                owner,
                "last-connection-test",
                ConnectionHistory.encode(result)
            )
        }
    } catch (e: Exception) {
        // Cancellation is never shown as a status message.
        if (e !is CancellationException && owner == profile.id && serial == connectionSerial) {
            status = message(e)
        }
    } finally {
        // Only the current run clears busy, so a newer test keeps it set.
        if (owner == profile.id && serial == connectionSerial) {
            busy = false
        }
    }
}
