package com.ixderen.sync

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.await
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs SyncWorker through WorkManager: a periodic background sync and one-off "sync now" runs.
 * The worker itself returns at once while sync is switched off.
 */
object SyncScheduler {
    private const val PERIODIC_WORK_NAME = "vault-sync-periodic"
    private const val NOW_WORK_NAME = "vault-sync-now"

    // Held by SyncWorker for a whole run and by reconfigure while settings change.
    val syncExecutionMutex = Mutex()

    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun install(context: Context) {
        workManager(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS).setConstraints(constraints).build(),
        )
    }

    /**
     * Stops queued and running syncs, runs block (which saves the new settings) while no sync
     * runs, then schedules the background sync again.
     */
    suspend fun reconfigure(context: Context, block: suspend () -> Unit) {
        val workManager = workManager(context)
        workManager.cancelUniqueWork(NOW_WORK_NAME).await()
        workManager.cancelUniqueWork(PERIODIC_WORK_NAME).await()
        syncExecutionMutex.withLock { block() }
        install(context)
    }

    /**
     * One sync as soon as the network allows. A plain request joins one already queued; mergeFirst
     * (a new connection) and force (the user's "Sync now") replace it with a fresh run.
     */
    fun requestNow(context: Context, mergeFirst: Boolean = false, force: Boolean = false) {
        workManager(context).enqueueUniqueWork(
            NOW_WORK_NAME,
            if (mergeFirst || force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(constraints).build(),
        )
    }

    // WorkManager's own start-up provider has not run when a host starts the app without it.
    private fun workManager(context: Context): WorkManager {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        }
        return WorkManager.getInstance(context.applicationContext)
    }
}
