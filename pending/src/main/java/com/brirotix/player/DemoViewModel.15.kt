/*
 * Declares view model fields for playback: the repository, a retry notice, an ExoPlayer built at
 * construction, alternative playback over the repository's OkHttp client, video compatibility
 * checks, picture handling, navigation state, and counters and timestamps for seeks, retries and
 * confirmation. Property initializers run top to bottom, so each object built from another must be
 * declared after it.
 */
package com.brirotix.player

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.EpisodeRef
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackEngines
import com.brirotix.player.domain.PlaybackRetry
import com.brirotix.player.domain.PlaybackRules
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.RetryNotice
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class DemoViewModel(application: Application) : AndroidViewModel(application) {
private val repo = DemoRepository(application)
private val retryNotice = RetryNotice()
private var foregroundActive = true
private var startedTitle = false
private var pendingRetry = 0
private var playbackConfirmed = false
private var playbackStartedAt = 0L
private var playbackReturnFocus: String? = null
private var playbackCatalogReturn: Entry? = null
private var seekTarget: Long? = null
private var seekSince = 0L
private var seekRecoveries = 0
private var endedSession: Session? = null
private var detailsJob: Job? = null
private var detailSerial = 0
/**
 * Uses repo.remote.okHttp, so repo must be declared above.
 */
private val alternative = AlternativePlayback(application, repo.remote.okHttp)
private val videoCompatibility = VideoCompatibility(application)
/**
 * The player is built when the view model is. ExoPlayer binds to the looper of the thread that
 * builds it, so calls on it must come from that thread.
 */
private val player = ExoPlayer.Builder(application).build()
private val features = AppFeatures(application, repo)
private val backStack = mutableListOf<Page>()
private var library = UnifiedLibrary()
private val lastFocus = mutableMapOf<Page, String>()
/**
 * Takes player and retryNotice, both initialized above, and is given viewModelScope, which is
 * cancelled when the view model is cleared.
 */
private val pictures = PlaybackPictures(player, retryNotice, scope = viewModelScope)
private var lastInteraction = 0L
private var liveFull = false
private var recentAttempt: RecentAttempt? = null

}
