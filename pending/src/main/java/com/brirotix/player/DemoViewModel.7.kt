/*
 * Keeps navigation, details, profile-entry and job bookkeeping for the view model in plain fields,
 * so changing them never triggers recomposition. The internal fields can be read and written from
 * anywhere in the module.
 */
package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import kotlinx.coroutines.Job

internal class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Serial counters start at 0, and the jobs, the draft hash and the pending values start null.
     */
    internal var detailSerial = 0
    internal var profileEntrySerial = 0
    internal var draftPinHash: Pair<String, String>? = null
    /**
     * This is a plain map, unlike a snapshot map, so focus changes here are not observed.
     */
    private val lastFocus: MutableMap<Page, String> = mutableMapOf()
    internal var administrativeGranted = false
    private var detailsJob: Job? = null
    private var editingSource: String? = null
    private var liveFull = false
    private var networkJob: Job? = null
    private var playbackCatalogReturn: Entry? = null
    private var playbackReturnFocus: String? = null
    private var previewJob: Job? = null
    private var profileEntryJob: Job? = null
    private var searchKind: MediaKind? = null
    private val backStack: MutableList<Page> = mutableListOf()
    private val childReview = ChildContentReview()
    private val guidePosition = GuidePosition()
    private val focusRoutes = UiFocusRoutes()
    private val filters = FilterState()
    private val features = AppFeatures()
}
