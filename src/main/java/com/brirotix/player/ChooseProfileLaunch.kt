/*
 * Verifies a profile PIN on the IO dispatcher, records the check's duration in milliseconds, and
 * then either enters the target profile or shows a localized error. A serial captured at launch is
 * compared with profileEntrySerial, so a superseded attempt neither enters a profile nor clears
 * profileEntering.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.chooseProfileLaunch(
    model: DemoViewModel,
    serial: Int,
    pinId: String,
    pin: String,
    id: String,
    target: FamilyProfile,
) {
    try {
        val started = System.nanoTime()
        val result = withContext(Dispatchers.IO) { model.repo.family.verifyPin(pinId, pin) }
        model.repo.remote.diagnostics.pinTime((System.nanoTime() - started) / 1_000_000)
        // Stops a cancelled coroutine here, before it changes any model state.
        ensureActive()
        if (serial == model.profileEntrySerial) {
            if (result) {
                // Only a successful "principal" check grants administrative access.
                if (pinId == "principal") model.administrativeGranted = true
                model.chooseProfileEnter(id, target)
            } else {
                model.status = model.tr(
                    "PIN incorrecto o bloqueado temporalmente. Tras 5 intentos, espera 30 segundos.",
                    "Incorrect or temporarily locked PIN. After 5 attempts, wait 30 seconds.",
                )
            }
        }
    } catch (error: Exception) {
        // Cancellation ends quietly and is not shown as an error.
        if (error !is CancellationException) model.status = model.message(error)
    } finally {
        if (serial == model.profileEntrySerial) model.profileEntering = false
    }
}
