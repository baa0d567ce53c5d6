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
