/*
 * Declares another set of view model fields: the repository, the browse map and features, all
 * assigned later, plus editing, wizard, network and search state and a string-keyed progress
 * summary cache. Only the browse map is Compose state, so screens see no change when the other
 * fields are set.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.SourceType
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These are lateinit, so reading repo, browse or features before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repo: DemoRepository
    private lateinit var browse: SnapshotStateMap<MediaKind, BrowseState>
    private lateinit var features: AppFeatures
    val lastFocus: MutableMap<Page, String> = mutableMapOf()
    private var editingSource: String? = null
    private var ready = false
    private var wizardId: String? = null
    private var networkJob: Job? = null
    private val progressSummaries = HashMap<String, ProgressSummaryValue>()
    private var searchKind: MediaKind? = null
    private var searchScope: String? = null
    private var searchIndex = 0
    private var searchOrigin: Page? = null
    private var searchJob: Job? = null
}
