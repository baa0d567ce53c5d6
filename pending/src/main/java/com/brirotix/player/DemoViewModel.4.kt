/*
 * Holds the unified library, its catalog index, the provider wizard's inputs and several caches.
 * It also derives a short label describing which sources are currently shown. Public fields with
 * private or internal setters are read by the UI but written only inside the class or module.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = DemoRepository(application)
    private val features = AppFeatures(repo)
    /**
     * Readable everywhere but replaced only inside the class. As a plain var, replacing it does
     * not recompose anything.
     */
    var library = UnifiedLibrary.EMPTY
        private set
    private var favoriteRows: List<Entry> = emptyList()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private val detailErrors = mutableStateMapOf<String, String>()
    private var detailsJob: Job? = null
    var networkJob: Job? = null
    private var searchJob: Job? = null
    private var indexWarmup: Job? = null
    private var sourceSelectionPending = false
    private val backStack = mutableListOf<Page>()
    private val browse = mutableStateMapOf<MediaKind, BrowseState>()
    private val browseVisited = mutableSetOf<MediaKind>()
    var busyMessage by mutableStateOf("")
    var wizardStep by mutableIntStateOf(0)
    var wizardType by mutableStateOf("xtream")
    var wizardName by mutableStateOf("")
    var wizardServer by mutableStateOf("")
    var wizardUser by mutableStateOf("")
    var wizardPassword by mutableStateOf("")
    var tmdbKeyInput by mutableStateOf("")
    var tmdbConfigured by mutableStateOf(false)
    var editingSource: String? = null
    var detailBusy by mutableStateOf<String?>(null)
    var index by mutableStateOf(CatalogIndex(emptyList()))
        private set
    /**
     * Computed from index on every read, so a composable reading catalog recomposes when index is
     * replaced.
     */
    val catalog: List<Entry> get() = index.all
    var sourceFilter by mutableStateOf("")
        internal set
    var sourcePicker by mutableStateOf(false)
    /**
     * A plain hash map whose entries change without notifying composition.
     */
    private val watchCache = HashMap<String, Watched>()
    private val filteredResults = HashMap<String, List<Entry>>()
    private val lastFocus = mutableMapOf<Page, String>()

    val sourceLabel: String
        get() = when {
            // Checked first, so an empty selection never reaches the count below.
            visibleSources.isEmpty() -> tr("Ninguna lista seleccionada", "No sources selected")
            // Reached only when some permitted sources are filtered out. With 5 permitted and 1
            // visible, the label is that source's name. With 5 permitted and 2 visible, it is "2 "
            // followed by tr's text for selected sources.
            visibleSources.size != permittedSources.size ->
                if (visibleSources.size == 1) visibleSources.first().name
                else "${visibleSources.size} " + tr("listas seleccionadas", "selected sources")
            else -> tr("Todas mis listas", "All my sources")
        }
}
