/*
 * Declares the player, built once from the application with the builder's defaults, along with
 * private bookkeeping. That bookkeeping holds integer serials starting at 0, boolean flags,
 * nullable coroutine jobs, search filters, a pending favourite request and a set of visited media
 * kinds. None of these fields is Compose snapshot state, so changing them alone triggers no
 * recomposition.
 */
package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val player = ExoPlayer.Builder(application).build()

    private var detailSerial = 0
    private var foregroundActive = true
    private var skipPersistence = false
    private var tmdbSyncJob: Job? = null
    private var profileEntrySerial = 0
    private var connectionSerial = 0
    /**
     * Null until a request is recorded; otherwise holds a library, a string and an int together.
     */
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private var indexSerial = 0
    private var draftPinHash: Pair<String, String>? = null
    private var searchJob: Job? = null
    private var searchScope: String? = null
    private var searchKind: MediaKind? = null
    private var homeTouched = false
    private var libraryLoadSerial = 0
    private val browseVisited = mutableSetOf<MediaKind>()

}
