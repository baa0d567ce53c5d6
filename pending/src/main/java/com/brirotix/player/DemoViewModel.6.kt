/*
 * Builds the player's view model from the application's dependencies. The repository comes first
 * because the player runtime takes its cache. The ExoPlayer taken from that runtime is then handed
 * to the alternative-playback and video-compatibility helpers, so these initialisers must keep
 * their order. Browse, favourite, filter and focus state live here: values the screens read are
 * Compose state, so writing them recomposes their readers, while bookkeeping fields stay plain.
 * The locale tag and the English flag are recomputed from language on every read.
 */
package com.brirotix.player

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.CatalogLocation
import com.brirotix.player.domain.CatalogLocations
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Construction fails unless the Application implements AppDependenciesProvider.
     */
    private val appDependencies =
        (application as? AppDependenciesProvider)?.appDependencies
            ?: error("AppDependenciesProvider is not available")

    private val repo = DemoRepository(application, appDependencies)
    /**
     * Device identity is fixed at construction. A blank Build.MODEL falls back to the app name,
     * and osName puts Android in front of the release string.
     */
    private val runtime = PlayerRuntime(
        application,
        appDependencies,
        clock = SystemClock(),
        cache = repo.cache,
        modelName = Build.MODEL.ifBlank { "BriroTix" },
        osName = "Android ${Build.VERSION.RELEASE}",
        appVersion = "1.0.2",
        userAgent = HttpIdentity.userAgent(),
    )

    private var library: UnifiedLibrary = repo.library()
    /**
     * Snapshot map, so adding or replacing the state of a kind recomposes the screens that read
     * it; browseVisited beside it is a plain set and triggers nothing.
     */
    private val browse: SnapshotStateMap<MediaKind, BrowseState> = mutableStateMapOf()
    private val browseVisited: MutableSet<MediaKind> = mutableSetOf()
    private var playbackConfirmed: Boolean = false
    private var recentAttempt: RecentAttempt? = null
    private var sourceSelectionPending: Boolean = false

    private var favoriteRows = emptyList<Entry>()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteJob: Job? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var indexSerial = 0

    /**
     * Plain HashMap created with an initial capacity of 64; Compose does not observe changes to
     * it.
     */
    private val watchCache = HashMap<String, Watched>(64)

    private var filteredCacheKey = ""

    private val filteredResults = mutableMapOf<String, List<Entry>>()

    val player: ExoPlayer = runtime.player

    var tracks by mutableStateOf<List<TrackChoice>>(emptyList())

    var focusNonce by mutableIntStateOf(0)

    val lastFocus: MutableMap<Page, String> = mutableStateMapOf()

    val focusRoutes = UiFocusRoutes()

    var connectionResult by mutableStateOf<ConnectionResult?>(null)

    var cacheBytes by mutableLongStateOf(0L)

    var detailsReturnRevision by mutableIntStateOf(0)
        /**
         * Only this class can change the revision; screens only read it.
         */
        private set

    val alternative = AlternativePlayback(application, player)

    val videoCompatibility = VideoCompatibility(repo, player)

    private var ready = false

    var introStarted by mutableStateOf(false)
        private set

    val pictures = PlaybackPictures()

    val filters = FilterState()

    val features = AppFeatures()

    val localeTag: String
        get() = UiLanguages.code(language)

    val english: Boolean
        get() = !localeTag.startsWith("es")

    var channelCategoryOrder by mutableStateOf("Default")

}
