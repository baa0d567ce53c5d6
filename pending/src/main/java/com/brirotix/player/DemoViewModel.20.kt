/*
 * Guides an administrator through creating a four-digit PIN for the open profile draft. Two nested
 * text prompts collect and confirm it, then a coroutine hashes it and keeps the hash with the
 * draft's id. The busy flag blocks a second run and is cleared in finally whether hashing
 * succeeds, fails or is cancelled, and draftPinJob holds the running job until then. The after
 * callback runs only once a hash is stored.
 */
package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileLimits
import com.brirotix.player.domain.ProfileNames
import com.brirotix.player.domain.ProfileRules
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private var administrativeGranted = false
    private var draftPinHash: Pair<String, String>? = null
    private var draftPinJob: Job? = null
    private var entryPinConsent: String? = null
    private var networkJob: Job? = null
    private val repo = DemoRepository(application.applicationContext)
    private val childReview = ChildContentReview()
    private val lastFocus = mutableMapOf<Page, String>()

    /**
     * linkedSetOf keeps insertion order when iterated.
     */
    private val pendingChildGroups = linkedSetOf<String>()


    fun setDraftPin(after: () -> Unit = {}) {
        // Returns silently for non-admins or while another step is busy.
        if (!isAdmin || busy) return
        val draft = profileDraft ?: return
        // The prompt allows four hidden numeric characters, and the regex then requires exactly
        // four digits, so "123" or "12a4" ends with a status message.
        editText("${tr("Crea el PIN de ", "Create PIN for ")}${draft.name}", numeric = true, secret = true, limit = 4) { first ->
            if (!Regex("[0-9]{4}").matches(first)) return@editText setStatus(tr("El PIN debe tener 4 dígitos.", "PIN must have 4 digits."))
            editText(tr("Repite el PIN del perfil", "Repeat profile PIN"), numeric = true, secret = true, limit = 4) { second ->
                if (first != second) return@editText setStatus(tr("Los PIN no coinciden.", "PINs do not match."))
                busy = true; setBusyMessage(tr("Protegiendo el PIN…", "Protecting the PIN…"))
                // Cancellation ends silently; any other exception becomes the status text.
                draftPinJob = viewModelScope.launch {
                    // The hash is stored with the draft id, so hasDraftPin ignores a hash made for
                    // an earlier draft.
                    try { draftPinHash = draft.id to repo.makeFamilyPin(second, background = true); setBusyMessage(null); after() }
                    catch (exception: Exception) { if (exception !is CancellationException) setStatus(message(exception)) }
                    finally { draftPinJob = null; busy = false }
                }
            }
        }
    }
}
