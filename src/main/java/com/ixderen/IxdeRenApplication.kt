/*
 * Keeps app-wide objects that are built lazily on first access, with the import coordinator
 * sharing the same repository instance, and installs sync scheduling when the process starts.
 */
package com.ixderen

import android.app.Application
import com.ixderen.data.VaultDatabase
import com.ixderen.data.VaultRepository
import com.ixderen.importer.ImportCoordinator
import com.ixderen.sync.SyncScheduler
import com.ixderen.sync.SyncSettings

class IxdeRenApplication : Application() {
    /**
     * VaultDatabase.get runs only on first access to repository, not during startup.
     */
    val repository: VaultRepository by lazy {
        VaultRepository(VaultDatabase.get(this).dao())
    }

    val importCoordinator: ImportCoordinator by lazy {
        ImportCoordinator(this, repository)
    }

    val syncSettings: SyncSettings by lazy {
        SyncSettings(this)
    }

    override fun onCreate() {
        super.onCreate()
        SyncScheduler.install(this)
    }
}
