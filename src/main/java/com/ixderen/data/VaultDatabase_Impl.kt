/*
 * Implements the Room database for seven tables: recipes, meal_plan, shopping_items, sync_state,
 * tombstones, conflicts and drive_imports. Room takes the open delegate from createOpenDelegate to
 * create, drop, migrate around and check those tables, and stamps schema version 2 with its
 * identity hash. The invalidation tracker and clearAllTables name the same seven tables, so
 * observers hear of writes and a clear empties each of them. Table data is reached only through
 * dao(), which hands out one VaultDao_Impl made on first use and bound to this database.
 */
package com.ixderen.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(
    "UNCHECKED_CAST", 
    "DEPRECATION", 
    "REDUNDANT_PROJECTION", 
    "REMOVAL"
)
/**
 * Subclasses VaultDatabase and supplies the schema hooks Room calls while it builds, opens and
 * clears the database.
 */
public class VaultDatabase_Impl : VaultDatabase() {
  /**
   * Kotlin's lazy uses synchronized mode by default, so the first dao() call builds the only
   * VaultDao_Impl and every later call on any thread gets that same object. Passing this lets the
   * DAO run its queries on this database and its tracker.
   */
  private val vaultDao: Lazy<VaultDao> = lazy {
    VaultDao_Impl(this)
  }

  /**
   * Room asks for this delegate when it opens the file. It calls createAllTables on an empty
   * database, runs migrations between onPreMigrate and onPostMigrate when the stored version
   * differs from 2, and uses onValidateSchema to check the tables against the expected layout.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2 with the identity hash that createAllTables stores. Room compares the
    // stored hash on open, so any change to the table definitions must change this hash, that
    // INSERT and the version together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "a32744346d86f6c48ec43633d7661c42", "f55d42e786b4820374e140689a3befe3") {
      // IF NOT EXISTS on every table keeps a repeat run from failing on tables that already exist.
      // No statement creates an index or a foreign key, which matches the empty sets that
      // onValidateSchema expects.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key id is TEXT, so rows use string keys and no rowid alias is set up.
        // favorite, dirty and the four epoch-millis columns are INTEGER NOT NULL, so every insert
        // must give a value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recipes` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL, `searchText` TEXT NOT NULL, `sourceHash` TEXT NOT NULL, `json` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meal_plan` (`id` TEXT NOT NULL, `dateIso` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The layout mirrors meal_plan, with id, json, updatedAtEpochMillis and dirty, and adds
        // listId, checked and normalizedName.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shopping_items` (`id` TEXT NOT NULL, `listId` TEXT NOT NULL, `checked` INTEGER NOT NULL, `normalizedName` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Here remoteVersion has no NOT NULL, unlike in drive_imports. The two remoteVersion
        // columns in onValidateSchema must keep that difference.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `remoteFileId` TEXT, `remoteVersion` INTEGER, `remoteChecksum` TEXT, `lastSyncedJson` TEXT, PRIMARY KEY(`entityType`, `entityId`))")
        // The composite key is the same as in sync_state. Rows (A, 1) and (B, 1) can both exist,
        // but a second (A, 1) breaks the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tombstones` (`entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `deletedAtEpochMillis` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`entityType`, `entityId`))")
        // Here id is the only key, not originalEntityId. Several rows can therefore hold the same
        // entityType and originalEntityId as long as their ids differ.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conflicts` (`id` TEXT NOT NULL, `entityType` TEXT NOT NULL, `originalEntityId` TEXT NOT NULL, `localJson` TEXT NOT NULL, `remoteJson` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `resolved` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The key is the remote file id alone, so the table holds at most one row per remote file.
        // remoteChecksum, localPath, sourceHash, recipeId and message allow NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drive_imports` (`remoteFileId` TEXT NOT NULL, `remoteVersion` INTEGER NOT NULL, `remoteChecksum` TEXT, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `localPath` TEXT, `sourceHash` TEXT, `recipeId` TEXT, `status` TEXT NOT NULL, `message` TEXT, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`remoteFileId`))")
        // Room keeps the identity hash in this table, and it stays out of dropAllTables, the
        // tracker and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // There is one row at a fixed id, so INSERT OR REPLACE overwrites it instead of adding
        // rows. The literal must equal the first hash passed to RoomOpenDelegate, or opening
        // reports a schema mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a32744346d86f6c48ec43633d7661c42')")
      }

      // Room runs this before a destructive rebuild and then calls createAllTables. It drops the
      // seven data tables but leaves room_master_table, which the INSERT OR REPLACE in
      // createAllTables overwrites afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recipes`")
        connection.execSQL("DROP TABLE IF EXISTS `meal_plan`")
        connection.execSQL("DROP TABLE IF EXISTS `shopping_items`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `tombstones`")
        connection.execSQL("DROP TABLE IF EXISTS `conflicts`")
        connection.execSQL("DROP TABLE IF EXISTS `drive_imports`")
      }

      // There is no extra setup after the first creation of the tables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs each time a connection opens the database, after creation or migration.
      public override fun onOpen(connection: SQLiteConnection) {
        // Tracking is set up on every open, before queries can register observers for the tables
        // listed in createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      // Removes the triggers Room keeps for full-text tables before any migration runs, so
      // migration steps can change tables without them firing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing has to run once migrations have finished.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time in a fixed order, and the first mismatch returns at once,
      // so later tables are not checked. A false result carries a message with the table, its
      // entity class and both layouts. Room treats it as a failed open.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecipes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, notNull, primary key position (0 means not in the key),
        // default and origin. Each entry must match the recipes CREATE statement exactly,
        // because any difference fails validation.
        _columnsRecipes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("normalizedTitle", TableInfo.Column("normalizedTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("searchText", TableInfo.Column("searchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("sourceHash", TableInfo.Column("sourceHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the CREATE statement declares no foreign key and no index.
        // Adding either one to the table means adding it here too.
        val _foreignKeysRecipes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecipes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecipes: TableInfo = TableInfo("recipes", _columnsRecipes, _foreignKeysRecipes, _indicesRecipes)
        // Reads the live table's columns, foreign keys and indices from the open connection so
        // they can be compared with the expected layout.
        val _existingRecipes: TableInfo = read(connection, "recipes")
        // TableInfo equality compares the table name, the column map, foreign keys and indices. A
        // missing, extra or retyped column, or a changed notNull flag, fails the check.
        if (!_infoRecipes.equals(_existingRecipes)) {
          // The message has the form table(entity class), then the expected layout, then the
          // layout found. For example, a recipes table missing searchText shows eight columns
          // under Found against the nine expected.
          return RoomOpenDelegate.ValidationResult(false, "recipes(com.ixderen.data.RecipeRecord).\n" +
                  " Expected:\n" + _infoRecipes + "\n" +
                  " Found:\n" + _existingRecipes)
        }
        // Same check for meal_plan, with id as the only key column at position 1 and every column
        // notNull, matching its CREATE statement.
        val _columnsMealPlan: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMealPlan.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlan.put("dateIso", TableInfo.Column("dateIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlan.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlan.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlan.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMealPlan: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMealPlan: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMealPlan: TableInfo = TableInfo("meal_plan", _columnsMealPlan, _foreignKeysMealPlan, _indicesMealPlan)
        val _existingMealPlan: TableInfo = read(connection, "meal_plan")
        if (!_infoMealPlan.equals(_existingMealPlan)) {
          return RoomOpenDelegate.ValidationResult(false, "meal_plan(com.ixderen.data.MealPlanRecord).\n" +
                  " Expected:\n" + _infoMealPlan + "\n" +
                  " Found:\n" + _existingMealPlan)
        }
        // Same check for shopping_items, whose seven columns are all notNull.
        val _columnsShoppingItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsShoppingItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShoppingItems.put("listId", TableInfo.Column("listId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShoppingItems.put("checked", TableInfo.Column("checked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShoppingItems.put("normalizedName", TableInfo.Column("normalizedName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShoppingItems.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShoppingItems.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShoppingItems.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShoppingItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShoppingItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoShoppingItems: TableInfo = TableInfo("shopping_items", _columnsShoppingItems, _foreignKeysShoppingItems, _indicesShoppingItems)
        val _existingShoppingItems: TableInfo = read(connection, "shopping_items")
        if (!_infoShoppingItems.equals(_existingShoppingItems)) {
          return RoomOpenDelegate.ValidationResult(false, "shopping_items(com.ixderen.data.ShoppingItemRecord).\n" +
                  " Expected:\n" + _infoShoppingItems + "\n" +
                  " Found:\n" + _existingShoppingItems)
        }
        // The composite key here is the only place in validation with positions 1 and 2 in use.
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 follow the column order in PRIMARY KEY(`entityType`, `entityId`) in
        // createAllTables. Swapping them here without swapping them there fails validation.
        _columnsSyncState.put("entityType", TableInfo.Column("entityType", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("entityId", TableInfo.Column("entityId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because sync_state has remoteFileId without NOT NULL. The four sync
        // fields may all be null for an entity that was never uploaded.
        _columnsSyncState.put("remoteFileId", TableInfo.Column("remoteFileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("remoteVersion", TableInfo.Column("remoteVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("remoteChecksum", TableInfo.Column("remoteChecksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("lastSyncedJson", TableInfo.Column("lastSyncedJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, "sync_state(com.ixderen.data.SyncStateEntity).\n" +
                  " Expected:\n" + _infoSyncState + "\n" +
                  " Found:\n" + _existingSyncState)
        }
        // tombstones repeats sync_state's two key positions, but deletedAtEpochMillis and dirty
        // are notNull, matching the NOT NULL columns in its CREATE statement.
        val _columnsTombstones: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTombstones.put("entityType", TableInfo.Column("entityType", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTombstones.put("entityId", TableInfo.Column("entityId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTombstones.put("deletedAtEpochMillis", TableInfo.Column("deletedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTombstones.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTombstones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTombstones: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTombstones: TableInfo = TableInfo("tombstones", _columnsTombstones, _foreignKeysTombstones, _indicesTombstones)
        val _existingTombstones: TableInfo = read(connection, "tombstones")
        if (!_infoTombstones.equals(_existingTombstones)) {
          return RoomOpenDelegate.ValidationResult(false, "tombstones(com.ixderen.data.TombstoneEntity).\n" +
                  " Expected:\n" + _infoTombstones + "\n" +
                  " Found:\n" + _existingTombstones)
        }
        // conflicts has a single key column, so only id has position 1 and entityType gets 0 even
        // though it is part of sync_state's key.
        val _columnsConflicts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConflicts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("originalEntityId", TableInfo.Column("originalEntityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("localJson", TableInfo.Column("localJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("remoteJson", TableInfo.Column("remoteJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("resolved", TableInfo.Column("resolved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConflicts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConflicts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConflicts: TableInfo = TableInfo("conflicts", _columnsConflicts, _foreignKeysConflicts, _indicesConflicts)
        val _existingConflicts: TableInfo = read(connection, "conflicts")
        if (!_infoConflicts.equals(_existingConflicts)) {
          return RoomOpenDelegate.ValidationResult(false, "conflicts(com.ixderen.data.ConflictEntity).\n" +
                  " Expected:\n" + _infoConflicts + "\n" +
                  " Found:\n" + _existingConflicts)
        }
        // drive_imports is checked last, so a mismatch in any earlier table is reported before
        // this table is read.
        val _columnsDriveImports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDriveImports.put("remoteFileId", TableInfo.Column("remoteFileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is true here because drive_imports declares remoteVersion NOT NULL.
        _columnsDriveImports.put("remoteVersion", TableInfo.Column("remoteVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The five nullable columns in this table are remoteChecksum, localPath, sourceHash,
        // recipeId and message. Each must keep false here as long as its CREATE column lacks NOT
        // NULL.
        _columnsDriveImports.put("remoteChecksum", TableInfo.Column("remoteChecksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("sourceHash", TableInfo.Column("sourceHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("recipeId", TableInfo.Column("recipeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("message", TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveImports.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDriveImports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDriveImports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDriveImports: TableInfo = TableInfo("drive_imports", _columnsDriveImports, _foreignKeysDriveImports, _indicesDriveImports)
        val _existingDriveImports: TableInfo = read(connection, "drive_imports")
        if (!_infoDriveImports.equals(_existingDriveImports)) {
          return RoomOpenDelegate.ValidationResult(false, "drive_imports(com.ixderen.data.DriveImportRecord).\n" +
                  " Expected:\n" + _infoDriveImports + "\n" +
                  " Found:\n" + _existingDriveImports)
        }
        // Only reached when all seven tables match, and then there is no message to pass on.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Observers of queries on these tables are told when a write changes one of them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because no view or shadow table exists. A new table must be added here,
    // in clearAllTables, in createAllTables, in dropAllTables and in validation, or changes to it
    // will not reach observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recipes", "meal_plan", "shopping_items", "sync_state", "tombstones", "conflicts", "drive_imports")
  }

  /**
   * Deletes the rows of the seven tables but keeps the tables and room_master_table. The false
   * tells Room that no table has foreign keys, which matches the empty foreign-key sets in
   * validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "recipes", "meal_plan", "shopping_items", "sync_state", "tombstones", "conflicts", "drive_imports")
  }

  /**
   * Room checks these lists when the database is built, so each converter that the DAO needs must
   * be available by then.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The list is whatever VaultDao_Impl.getRequiredConverters returns, stored under the VaultDao
    // interface rather than the implementation.
    _typeConvertersMap.put(VaultDao::class, VaultDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration needs a spec class, so Room has nothing to create or to demand from the
   * builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, so upgrading an older version to 2 needs migrations given to the Room
   * builder. Without them, Room either rebuilds through dropAllTables or fails the open, depending
   * on how it was built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the one instance held by vaultDao, which is made on the first call.
   */
  public override fun dao(): VaultDao = vaultDao.value
}
