package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.RestrictionIndex
import com.brirotix.player.domain.UnifiedLibrary
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    val repo = DemoGraph.repository(application)
    private val runtime = DemoGraph.runtime(application)
    private val filters = DemoGraph.filters(application)
    val features = DemoGraph.features(application)

    internal lateinit var restrictionIndices: Map<MediaKind, RestrictionIndex>

    private var detailsJob: Job? = null
    internal var detailSerial = 0
    private var searchJob: Job? = null
    private var libraryJob: Job? = null
    private var libraryLoadSerial = 0
    private var previewJob: Job? = null
    private var indexWarmup: Job? = null
    private var indexSerial = 0
    private var guideJob: Job? = null
    internal var guideSerial = 0
    private var favoriteJob: Job? = null
    private var castJob: Job? = null
    private var restrictionJob: Job? = null
    private var restrictionCountJob: Job? = null
    internal var restrictionCountSerial = 0
    internal var restrictionGeneration = 0
    private var networkJob: Job? = null
    private val details = mutableStateMapOf<String, Entry>()
    private val detailErrors = mutableStateMapOf<String, String>()
    private lateinit var library: UnifiedLibrary
    private var favoriteRows: List<Entry> = emptyList()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private val watchCache = java.util.HashMap<String, Watched>()
    private var filteredCacheKey = ""
    private val filteredResults = mutableMapOf<String, List<Entry>>()
    private var playbackCatalogReturn: Entry? = null
    private var introForeground = false
    internal var foregroundActive = true

}
