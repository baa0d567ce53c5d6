/*
 * Declares playback-related fields: flags and jobs with defaults, plus lateinit references to the
 * repository, library, player and playback helpers. Reading any lateinit field before it is
 * assigned throws UninitializedPropertyAccessException, so each must be assigned before its first
 * use.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.UnifiedLibrary
import com.brirotix.player.domain.WatchStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DemoViewModel(context: Application) : AndroidViewModel(context) {
    private var previewJob: Job? = null
    private var playbackConfirmed = false
    private var skipPersistence = false

    /**
     * Readable outside the class but assignable only inside it.
     */
    lateinit var repo: DemoRepository
        private set
    private val backStack = mutableListOf<Page>()
    /**
     * Snapshot map, so composables reading an entry recompose when it changes. By contrast,
     * backStack and lastFocus around it are plain and unobserved.
     */
    private val details: SnapshotStateMap<String, Entry> = mutableStateMapOf()
    private lateinit var library: UnifiedLibrary
    private val lastFocus = mutableMapOf<Page, String>()
    private lateinit var alternative: AlternativePlayback
    private lateinit var videoCompatibility: VideoCompatibility
    private lateinit var player: ExoPlayer
    private lateinit var pictures: PlaybackPictures
    private lateinit var features: AppFeatures

    private var playbackCatalogReturn: Entry? = null
    private var playbackReturnFocus: String? = null
}
