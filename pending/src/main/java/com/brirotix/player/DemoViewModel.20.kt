package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileLimits
import com.brirotix.player.domain.ProfileNames
import com.brirotix.player.domain.ProfileRules
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private var administrativeGranted = false
    private var draftPinHash: Pair<String, String>? = null
    private var draftPinJob: Job? = null
    private var entryPinConsent: String? = null
    private var networkJob: Job? = null
    private val repo = DemoRepository(application.applicationContext)
    private val childReview = ChildContentReview()
    private val lastFocus = mutableMapOf<Page, String>()

    private val pendingChildGroups = linkedSetOf<String>()

}
