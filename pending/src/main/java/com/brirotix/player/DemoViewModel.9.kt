/*
 * Holds a view model's favourite-row, browse, filtered-result and focus bookkeeping in private
 * fields that start empty, null or zero. The repository and the app features are built from the
 * application at construction.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    /**
     * Revision counters start at 0.
     */
    private var favoriteRevision = 0
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private val repo = DemoRepository(application)
    /**
     * Snapshot map, so state changes for a kind recompose its readers; the other collections here
     * are plain and unobserved.
     */
    private val browse: SnapshotStateMap<MediaKind, BrowseState> = mutableStateMapOf()
    private var library: UnifiedLibrary? = null
    private var indexSerial = 0
    private var favoriteRowsProfile: String? = null
    private var favoriteRowsRevision = 0
    private var favoriteRows: List<Entry> = emptyList()
    private val watchCache = HashMap<String, Watched>()
    /**
     * Nullable here, and it starts null rather than holding a key.
     */
    private var filteredCacheKey: String? = null
    private val filteredResults = mutableMapOf<String, List<Entry>>()
    // Key of the last focused control on each page.
    private val lastFocus = mutableMapOf<Page, String>()
    private val features = AppFeatures(application)
}
