/*
 * Declares view model fields for repository access, features, administrative permission, network
 * work, update selection and page navigation. The repository comes from DemoRepository.get and the
 * features from the application's appFeatures, both read once at construction.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.SourceType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    val repo = DemoRepository.get(application)
    private val features = application.appFeatures
    private var administrativeGranted = false
    private var networkJob: Job? = null
    /**
     * This is Compose state, so assigning a new set or null recomposes its readers; null and an
     * empty set are distinct values.
     */
    var updateSelection by mutableStateOf<Set<String>?>(null)
    var updateReturnFocus: String? = "settings-update"
    private val backStack = mutableListOf<Page>()
    private var wizardId: String? = null
    val lastFocus = mutableMapOf<Page, String>()

}
