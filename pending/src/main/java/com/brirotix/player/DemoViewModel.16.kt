/*
 * Declares view model fields for playback, persistence and focus. Library, alternative,
 * videoCompatibility, lastFocus, player, introGate, pictures and features have no initializer and
 * are not lateinit, so each must be assigned during construction, in an init block. The other
 * fields start with literal values or null.
 */
package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.IntroGate
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackRules
import com.brirotix.player.domain.UiLanguages
import com.brirotix.player.domain.UnifiedLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    val repo = DemoRepository(application)
    private var library: UnifiedLibrary
    private val alternative: AlternativePlayback
    private val videoCompatibility: VideoCompatibility
    private var skipPersistence = false
    internal var foregroundActive = true
    private var lastSaved = 0L
    private var seekTarget: Long? = null
    private var seekSince = 0L
    private var seekRecoveries = 0
    /**
     * pendingRetry, playbackStartedAt and foregroundActive are internal, so other code in the
     * module can read and write them directly.
     */
    internal var pendingRetry = 0
    internal var playbackStartedAt = 0L
    private var playbackConfirmed = false
    private var castJob: Job? = null
    private var panelReturn: String? = null
    private var lastInteraction = 0L
    /**
     * Values are nullable, so a page can map to null, which differs from having no entry.
     */
    private val lastFocus: MutableMap<Page, String?>
    private val player: ExoPlayer
    private val introGate: IntroGate
    private var introForeground = false
    private val pictures: PlaybackPictures
    private val features: AppFeatures

}
