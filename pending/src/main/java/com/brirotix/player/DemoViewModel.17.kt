package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.CastMember
import com.brirotix.player.domain.UiLanguages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This excerpt is one section of the DemoViewModel class. It covers the PIN and adult-content
// actions, the TMDB sync and preparation state, and the cast person lookup. Members it uses from
// other sections:
//   val repo: DemoRepository
//   val page: Page
//   val authenticated: Boolean
//   val profile: FamilyProfile
//   val isAdmin: Boolean
//   var metadataRevision: Int
//   val language: String
//   var status: String
//   var confirmation: Confirmation
//   val busy: Boolean
//   val tmdbConfigured: Boolean
//   val hasPin: Boolean
//   var adultUnlocked: Boolean
//   val adultVisible: Boolean
//   var focusNonce: Int
//   fun tr(es: String, en: String): String
//   fun message(error: Throwable): String
//   suspend fun rebuildIndex()
//   fun setting(key: String, fallback: String): String
//   fun setSetting(key: String, value: String)
//   fun editText(title: String, initial: String = …, numeric: Boolean, masked: Boolean, maxLength: Int, onDone: (String) -> Unit)
//   private fun executeTmdbPreparation()
//   fun authorizeAdministrative(action: () -> Unit)
class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val lastFocus = mutableMapOf<Page, String>()

    private var personReturn: String? = null

    private var personJob: Job? = null
    private var tmdbSyncJob: Job? = null
    internal var tmdbPreparationSerial = 0
    internal var administrativeGranted = false
    /**
     * These states must be assigned before any property below is read, or a lateinit access error
     * is thrown.
     */
    private lateinit var tmdbSyncMessageState: MutableState<String>
    private lateinit var tmdbSyncRunningState: MutableState<Boolean>
    private lateinit var tmdbPreparationOpenState: MutableState<Boolean>
    private lateinit var tmdbPreparationSourceState: MutableState<String>
    private lateinit var tmdbPreparationKindState: MutableState<String>
    private lateinit var tmdbPreparationProgressState: MutableState<TmdbFilterPreparation.Progress?>
    private lateinit var personOpenState: MutableState<Boolean>
    private lateinit var personDetailsState: MutableState<TmdbService.Person?>
    private lateinit var personLoadingState: MutableState<Boolean>
    private lateinit var personErrorState: MutableState<String>

    fun adultAction(action: String) {
        // Children never get here. Non-admins may only toggle; set and remove are admin-only,
        // because && binds tighter than ||.
        if (!authenticated || profile.child || !isAdmin && action != "toggle") return
        // With a principal PIN, setting or removing a PIN needs administrative authorization
        // first; the callback re-enters this method, so every check runs again.
        if (isAdmin && action in listOf("set", "remove") && !administrativeGranted && repo.family.hasPin("principal")) {
            authorizeAdministrative { adultAction(action) }
            return
        }
        if (action == "set") {
            // The new PIN must be exactly four digits and match a second entry. Only then is it
            // applied.
            editText(tr("Crea un PIN de 4 dígitos", "Create a 4-digit PIN"), numeric = true, masked = true, maxLength = 4) { first ->
                if (!Regex("[0-9]{4}").matches(first)) {
                    status = tr("El PIN debe tener 4 dígitos.", "The PIN must have 4 digits.")
                } else {
                    editText(tr("Repite el PIN", "Repeat the PIN"), numeric = true, masked = true, maxLength = 4) { second ->
                        if (first != second) status = tr("Los PIN no coinciden.", "PINs do not match.") else viewModelScope.launch { applyNewPin(first) }
                    }
                }
            }
            return
        }
        // With no PIN, any remaining action just flips the hide-adult setting. It stores
        // "Activado" while adult content is visible, which hides it.
        if (!hasPin) {
            setSetting("hide-adult", if (adultVisible) "Activado" else "Desactivado")
            viewModelScope.launch { rebuildIndex() }
            return
        }
        // Locking again needs no PIN; only unlocking asks for one below.
        if (action == "toggle" && adultUnlocked) {
            adultUnlocked = false
            viewModelScope.launch { rebuildIndex() }
            return
        }
        editText(tr("Introduce tu PIN", "Enter your PIN"), numeric = true, masked = true, maxLength = 4) {
            viewModelScope.launch { applyPinAction(action, it) }
        }
    }

    fun closePerson() {
        personJob?.cancel()
        personOpen = false
        personDetails = null
        personError = ""
        personLoading = false
        // Focus returns to the element that was focused when the panel opened. The nonce bump
        // makes the UI reapply focus even if that key is unchanged.
        personReturn?.let { lastFocus[page] = it }
        focusNonce++
    }

    fun openPerson(member: CastMember) {
        if (!tmdbConfigured) return
        // A cast member without a person id opens no panel and only shows a status hint.
        val id = member.personId ?: run {
            status = tr(
                "Este actor aún no tiene ficha TMDB. Vuelve a abrir Reparto para actualizarlo.",
                "This actor has no TMDB profile yet. Reopen Cast to refresh it."
            )
            return
        }
        personReturn = lastFocus[page]
        personOpen = true
        personDetails = null
        personError = ""
        personLoading = true
        // Only one lookup runs at a time; a newer open replaces an earlier request.
        personJob?.cancel()
        personJob = viewModelScope.launch {
            try {
                personDetails = repo.remote.tmdb.person(
                    id,
                    UiLanguages.tmdb(language),
                    setting("tmdb-bio-other", "Activado") == "Activado"
                )
            } catch (error: Exception) {
                // A cancelled lookup, from closing or from a newer open, must not show an error.
                if (error !is CancellationException) personError = message(error)
            } finally {
                personLoading = false
            }
        }
    }

    fun pauseTmdbPreparation() {
        // Bumping the serial lets anything holding the previous value tell it has been superseded.
        tmdbPreparationSerial++
        tmdbSyncJob?.cancel()
        tmdbSyncJob = null
        if (tmdbSyncRunning) {
            tmdbSyncRunning = false
            tmdbSyncMessage = tr(
                "Preparación pausada. El avance está guardado.",
                "Preparation paused. Progress is saved."
            )
            // Progress is kept, so the revision bump lets views pick up metadata already filled in
            // before the pause.
            metadataRevision++
        }
    }

    fun startTmdbPreparation() {
        // Runs only for an admin with TMDB configured, no sync or other work in progress, and the
        // preparation panel open.
        if (!isAdmin || !tmdbConfigured || tmdbSyncRunning || busy || !tmdbPreparationOpen) return
        // After authorization this re-enters, so the guards above are checked again.
        if (!administrativeGranted && repo.family.hasPin("principal")) {
            authorizeAdministrative { startTmdbPreparation() }
            return
        }
        confirmation = Confirmation(
            tr("Actualizar género y año", "Update genres and years"),
            tr(
                "Puede tomar un tiempo considerable, incluso varias horas en listas grandes. Solo completa género y año faltantes; omite títulos completos. No cambia fotos, descripciones ni calificaciones. Se recomienda no reproducir contenido mientras trabaja. Puedes pausar y continuar después. ¿Ejecutar ahora?",
                "This can take considerable time, including several hours for large lists. Only missing genres and years are filled in; complete titles are skipped. Photos, descriptions and ratings are unchanged. Avoid playback while it runs. You can pause and resume later. Run now?"
            )
        ) { executeTmdbPreparation() }
    }

    var tmdbSyncRunning: Boolean
        get() = tmdbSyncRunningState.value
        private set(value) { tmdbSyncRunningState.value = value }

    var tmdbSyncMessage: String
        get() = tmdbSyncMessageState.value
        internal set(value) { tmdbSyncMessageState.value = value }

    var tmdbPreparationOpen: Boolean
        get() = tmdbPreparationOpenState.value
        set(value) { tmdbPreparationOpenState.value = value }

    var tmdbPreparationSource: String
        get() = tmdbPreparationSourceState.value
        set(value) { tmdbPreparationSourceState.value = value }

    var tmdbPreparationKind: String
        get() = tmdbPreparationKindState.value
        set(value) { tmdbPreparationKindState.value = value }

    var tmdbPreparationProgress: TmdbFilterPreparation.Progress?
        get() = tmdbPreparationProgressState.value
        internal set(value) { tmdbPreparationProgressState.value = value }

    var personDetails: TmdbService.Person?
        get() = personDetailsState.value
        private set(value) { personDetailsState.value = value }

    var personLoading: Boolean
        get() = personLoadingState.value
        private set(value) { personLoadingState.value = value }

    var personError: String
        get() = personErrorState.value
        private set(value) { personErrorState.value = value }

    var personOpen: Boolean
        get() = personOpenState.value
        private set(value) { personOpenState.value = value }

}
