/*
 * Holds a view model's browsing and detail state: the repository and features built on it,
 * per-page focus keys, favorite rows, the loaded library, and a details job with its serial. Only
 * browse and details are snapshot maps that Compose observes, so changes to the other fields
 * trigger no recomposition.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

class DemoViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = DemoRepository(app)
    /**
     * Initializers run in declaration order, so repo is already built here.
     */
    private val features = AppFeatures(repo)
    private val lastFocus = mutableMapOf<Page, String>()
    private var favoriteRevision = 0
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRowsProfile: String? = null
    private var favoriteRows: List<Entry> = emptyList()
    private var searchIndex = 0

    private val browse: SnapshotStateMap<MediaKind, BrowseState> = mutableStateMapOf()
    /**
     * Starts as an empty library rather than null, so reads before a load see no entries.
     */
    private var library: UnifiedLibrary = UnifiedLibrary(emptyList())

    private val details: SnapshotStateMap<String, Entry> = mutableStateMapOf()
    private var detailsJob: Job? = null
    private var detailSerial = 0

}
