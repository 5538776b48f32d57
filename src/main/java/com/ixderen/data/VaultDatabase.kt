/*
 * Defines the Room database over the recipe, sync-state, tombstone and drive-import tables at
 * schema version 2, and hands out one shared instance per process. The first call to get builds it
 * from the application context, and later calls reuse the cached instance. Opening a version-1
 * file runs MIGRATION_1_2, which only adds the drive_imports table.
 */
package com.ixderen.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        RecipeRecord::class,
        SyncStateEntity::class,
        TombstoneEntity::class,
        DriveImportRecord::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun dao(): VaultDao

    companion object {
        /**
         * Room checks the migrated schema against the entities on open, so these columns,
         * nullability and key must match DriveImportRecord or opening fails.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this step run without error when the table is already
                // present.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `drive_imports` (
                        `remoteFileId` TEXT NOT NULL,
                        `remoteVersion` INTEGER NOT NULL,
                        `remoteChecksum` TEXT,
                        `displayName` TEXT NOT NULL,
                        `mimeType` TEXT NOT NULL,
                        `localPath` TEXT,
                        `sourceHash` TEXT,
                        `recipeId` TEXT,
                        `status` TEXT NOT NULL,
                        `message` TEXT,
                        `updatedAtEpochMillis` INTEGER NOT NULL,
                        PRIMARY KEY(`remoteFileId`)
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * Volatile makes an instance built inside the lock visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var instance: VaultDatabase? = null

        fun get(context: Context): VaultDatabase {
            // The second null check inside the lock means two threads racing past the first check
            // still build only one database.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    VaultDatabase::class.java,
                    "family-recipe-vault.db",
                ).addMigrations(MIGRATION_1_2).build().also { instance = it }
            }
        }
    }
}
