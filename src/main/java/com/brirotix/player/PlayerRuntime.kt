/*
 * Holds one process-wide set of app services built from a Context. Construction first recovers
 * from a pending backup rollback file and invalidates restored caches, then builds strings,
 * grouping writer, provider service, features, reminders and frames in that order, since later
 * services take the service vault or the features. The libraries and local library are built
 * lazily on first access from the service's vault and cache. invalidate closes the service for
 * restore and drops the instance, so the next get builds a fresh one.
 */
package com.brirotix.player

import android.content.Context
import com.brirotix.player.domain.GroupingPlans
import com.brirotix.player.domain.UnifiedLibraries
import java.io.File

class PlayerRuntime private constructor(context: Context) {
    val strings: AppStrings
    val service: ProviderService
    val groupingWriter: GroupingWriter
    val libraries: UnifiedLibraries by lazy {
        UnifiedLibraries(
            GroupingPlans(
                File(context.filesDir, "grouping_plans_v1"),
                service.vault::encryptBytes,
                service.vault::decryptBytes,
                service.cache::rawFind,
                service.cache::residentRevision,
            ),
            groupingWriter,
        )
    }
    internal val localLibrary: LocalLibraryLoader by lazy { LocalLibraryLoader(service, libraries) }
    val features: FeatureStore
    val reminders: ReminderScheduler
    val frames: FrameImages
    var introSeen = false

    init {
        val vault = SecretVault(context)
        val rollbackFile = File(context.filesDir, "backup-rollback.v1")
        // Recovery and cache invalidation run before any service field below is constructed.
        if (rollbackFile.exists()) BackupData(context, vault).recover()
        BackupData.invalidateRestoredCaches(context, vault)
        strings = AppStrings(context.applicationContext)
        groupingWriter = GroupingWriter()
        service = ProviderService(context.applicationContext)
        features = FeatureStore(context.applicationContext, service.vault)
        reminders = ReminderScheduler(context.applicationContext, features)
        frames = FrameImages(context.applicationContext, service.vault)
    }

    companion object {
        @Volatile
        private var instance: PlayerRuntime? = null

        /**
         * The volatile read skips locking once built, and the second check inside the lock stops
         * two threads from both constructing.
         */
        fun get(context: Context): PlayerRuntime = instance ?: synchronized(this) {
            instance ?: PlayerRuntime(context).also { instance = it }
        }

        fun invalidate() = synchronized(this) {
            instance?.service?.closeForRestore()
            instance = null
        }
    }
}
