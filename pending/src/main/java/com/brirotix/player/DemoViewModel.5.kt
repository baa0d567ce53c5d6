/*
 * Declares favourites, search, playback and adult-content state. It mixes Compose snapshot fields
 * that the UI observes with plain vars and caches that it does not. Its one derived rule,
 * adultVisible, combines sign-in, the child flag, the PIN state and a stored setting.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FrameTitle
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.WatchPhase
import com.brirotix.player.domain.WatchStates
import com.brirotix.player.domain.WatchStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = DemoRepository(application)
    private val details: SnapshotStateMap<String, Entry> = mutableStateMapOf()
    private lateinit var library: UnifiedLibrary
    // Last computed favourite rows and the library, profile and revision they were built for.
    private var favoriteRows: List<Entry>? = null
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRowsProfile: String? = null
    private var favoriteRowsRevision = -1
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var favoriteJob: Job? = null
    /**
     * A counter from 0, separate from favoriteRowsRevision, which starts at -1.
     */
    private var favoriteRevision = 0
    private val watchCache = HashMap<String, Watched>()
    /**
     * A val with no initializer, so the class must assign it exactly once during construction.
     */
    private val features: AppFeatures
    var hasPin by mutableStateOf(false)
        internal set
    var adultUnlocked by mutableStateOf(false)
        internal set
    /**
     * Hidden when signed out or on a child profile. Otherwise, with a PIN it shows only after
     * adultUnlocked. Without a PIN it shows unless hide-adult is exactly "Activado", so a missing
     * setting, which defaults to "Desactivado", shows it.
     */
    val adultVisible: Boolean
        get() = authenticated && !profile.child && (if (hasPin) adultUnlocked else setting("hide-adult", "Desactivado") != "Activado")
    var searchQuery by mutableStateOf("")
    var searchBase by mutableStateOf(emptyList<Entry>())
    var favoriteKind by mutableStateOf<MediaKind?>(null)
    var searchKind: MediaKind? = null; var searchScope: String? = null
    var searchCounts by mutableStateOf(emptyMap<String, Int>())
    var searchGroup by mutableStateOf<String?>(null)
    /**
     * liveFull is a plain var, unlike the searching state declared before it on this line.
     */
    var searching by mutableStateOf(false); var liveFull = false
    var session by mutableStateOf<Session?>(null)
    var controls by mutableStateOf(false)
    /**
     * options is derived and is true exactly while a panel is open.
     */
    var playerPanel by mutableStateOf<String?>(null); val options: Boolean get() = playerPanel != null
    /**
     * A plain var starting at 0, not observed by composition.
     */
    var lastInteraction = 0L
    var titleUntil by mutableLongStateOf(0L)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var isPlaying by mutableStateOf(false)
    var playbackError by mutableStateOf<String?>(null)
}
