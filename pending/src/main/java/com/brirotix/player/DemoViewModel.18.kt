package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UiLanguages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Limits are read through current() on each call, so the repository sees the values as they
     * stand at that moment.
     */
    val repo: DemoRepository = DemoRepository(application, object : SourceCacheLimits {
        override fun current(): SourceCacheLimits = this@DemoViewModel.cacheLimits()
    })

    private val runtime: PlayerRuntime = PlayerRuntimeGraph.from(application)

    internal var administrativeGranted: Boolean = false

    /**
     * The field is exposed as a plain JVM field without getter or setter.
     */
    @kotlin.jvm.JvmField
    internal var connectionSerial: Int = 0

    var cacheCleaning by mutableStateOf(false)
        internal set

    private var previewJob: Job? = null

    private var detailsJob: Job? = null

    private var networkJob: Job? = null

    private var tmdbSyncJob: Job? = null

    private var tmdbPreparationSerial = 0
}
