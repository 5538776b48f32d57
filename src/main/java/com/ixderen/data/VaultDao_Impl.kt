/*
 * Stores and reads recipes, meal-plan entries, shopping items, deletion markers, per-entity sync
 * state, sync conflicts and imported-file records in a Room SQLite database, implementing
 * VaultDao. Writes go through seven insert adapters that init builds once. Each adapter pairs an
 * INSERT OR REPLACE statement with a bind function, and each write runs inside a Room write
 * transaction. One-shot reads prepare a statement, bind any arguments, map each row to a record by
 * column name and close the statement in a finally block. The observe and search methods wrap the
 * same steps in a Flow that reruns when its watched table changes. deleteRecipe and
 * prepareForSyncProviderChange run the interface's own default bodies inside one transaction, so
 * whatever those bodies do commits or rolls back as a single unit.
 */
package com.ixderen.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Apart from the database and the seven adapters, which are assigned once in init and never
 * reassigned, the class holds no state. Every result is therefore read fresh from SQLite on each
 * call or Flow emission.
 */
public class VaultDao_Impl(
  __db: RoomDatabase,
) : VaultDao {
  /**
   * Every query, write and transaction in this class runs against this database. It is taken from
   * the constructor parameter of the same name, which init copies in explicitly because the
   * parameter shadows the field.
   */
  private val __db: RoomDatabase

  /**
   * Writes one RecipeRecord into the nine-column recipes table. upsertRecipe is its only user.
   */
  private val __insertAdapterOfRecipeRecord: EntityInsertAdapter<RecipeRecord>

  /**
   * Writes one MealPlanRecord into the five-column meal_plan table for upsertMealPlan.
   */
  private val __insertAdapterOfMealPlanRecord: EntityInsertAdapter<MealPlanRecord>

  /**
   * Shared by upsertShoppingItem and upsertShoppingItems, so a single row and a batch are bound
   * the same way.
   */
  private val __insertAdapterOfShoppingItemRecord: EntityInsertAdapter<ShoppingItemRecord>

  /**
   * Writes deletion markers for upsertTombstone. A marker carries an entity type, an entity id, a
   * deletion time and a dirty flag.
   */
  private val __insertAdapterOfTombstoneEntity: EntityInsertAdapter<TombstoneEntity>

  /**
   * Binds the four nullable sync-state fields with explicit NULL handling. upsertSyncState is its
   * only user.
   */
  private val __insertAdapterOfSyncStateEntity: EntityInsertAdapter<SyncStateEntity>

  /**
   * insertConflict is its only user. Because the SQL is INSERT OR REPLACE, inserting a conflict
   * can also overwrite one.
   */
  private val __insertAdapterOfConflictEntity: EntityInsertAdapter<ConflictEntity>

  /**
   * Binds the eleven drive_imports columns for upsertDriveImport. Five of them may be NULL.
   */
  private val __insertAdapterOfDriveImportRecord: EntityInsertAdapter<DriveImportRecord>

  /**
   * All adapters are built here once, so every write reuses the same SQL text and bind function
   * and nothing is rebuilt per call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRecipeRecord = object : EntityInsertAdapter<RecipeRecord>() {
      // INSERT OR REPLACE turns each write into an upsert. When the new row collides with an
      // existing row on a primary or unique key, SQLite deletes the old row and inserts this one.
      // No column of the old row survives, so the caller must supply every field, including
      // favorite and dirty.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recipes` (`id`,`title`,`normalizedTitle`,`searchText`,`sourceHash`,`json`,`favorite`,`updatedAtEpochMillis`,`dirty`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column order in createQuery. If two
      // bindText calls were swapped, the title would be stored in normalizedTitle with no error,
      // because both columns are text.
      protected override fun bind(statement: SQLiteStatement, entity: RecipeRecord) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.normalizedTitle)
        statement.bindText(4, entity.searchText)
        statement.bindText(5, entity.sourceHash)
        statement.bindText(6, entity.json)
        // SQLite has no boolean type, so flags are stored as integers, with true as 1 and false as
        // 0. The readers below turn any nonzero value back into true.
        val _tmp: Int = if (entity.favorite) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // The epoch-millisecond timestamp is bound as a Long unchanged. Nothing converts or rounds
        // it.
        statement.bindLong(8, entity.updatedAtEpochMillis)
        val _tmp_1: Int = if (entity.dirty) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
      }
    }
    // Meal-plan rows carry their date as the text column dateIso. observeMealPlan sorts on that
    // text, so entries come out in calendar order only when every value uses the same fixed-width
    // year-month-day layout.
    this.__insertAdapterOfMealPlanRecord = object : EntityInsertAdapter<MealPlanRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `meal_plan` (`id`,`dateIso`,`json`,`updatedAtEpochMillis`,`dirty`) VALUES (?,?,?,?,?)"

      // Binds the five columns in the order they are listed: id, dateIso, json, timestamp, then
      // the dirty flag as 0 or 1.
      protected override fun bind(statement: SQLiteStatement, entity: MealPlanRecord) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.dateIso)
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.updatedAtEpochMillis)
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    // Shopping items record their list in listId, which observeShoppingItems filters on. The
    // checked flag decides the display order there.
    this.__insertAdapterOfShoppingItemRecord = object : EntityInsertAdapter<ShoppingItemRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `shopping_items` (`id`,`listId`,`checked`,`normalizedName`,`json`,`updatedAtEpochMillis`,`dirty`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ShoppingItemRecord) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.listId)
        // The checked flag is bound third, matching its place in the column list, not next to the
        // dirty flag. Moving it would shift normalizedName and json into the wrong slots.
        val _tmp: Int = if (entity.checked) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.normalizedName)
        statement.bindText(5, entity.json)
        statement.bindLong(6, entity.updatedAtEpochMillis)
        val _tmp_1: Int = if (entity.dirty) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
      }
    }
    // The tombstones insert has no separate id column. A row holds only the entity's type and id,
    // the deletion time and the dirty flag.
    this.__insertAdapterOfTombstoneEntity = object : EntityInsertAdapter<TombstoneEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tombstones` (`entityType`,`entityId`,`deletedAtEpochMillis`,`dirty`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TombstoneEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityId)
        statement.bindLong(3, entity.deletedAtEpochMillis)
        // The dirty flag is always written as 0 or 1. dirtyTombstones matches exactly dirty = 1,
        // so those are the only values these queries are built around.
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
    // The sync_state insert keeps the remote identity of one local entity, and all four remote
    // columns may be NULL.
    this.__insertAdapterOfSyncStateEntity = object : EntityInsertAdapter<SyncStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_state` (`entityType`,`entityId`,`remoteFileId`,`remoteVersion`,`remoteChecksum`,`lastSyncedJson`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityId)
        // Copying the property into a local lets Kotlin smart-cast it to String, which bindText
        // needs. A null is written as SQL NULL through bindNull, not as text.
        val _tmpRemoteFileId: String? = entity.remoteFileId
        if (_tmpRemoteFileId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRemoteFileId)
        }
        // remoteVersion is nullable here, unlike the same-named field of DriveImportRecord, which
        // is bound directly with bindLong.
        val _tmpRemoteVersion: Long? = entity.remoteVersion
        if (_tmpRemoteVersion == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRemoteVersion)
        }
        val _tmpRemoteChecksum: String? = entity.remoteChecksum
        if (_tmpRemoteChecksum == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemoteChecksum)
        }
        // A null lastSyncedJson is stored as SQL NULL, and syncState maps that NULL back to null
        // when reading.
        val _tmpLastSyncedJson: String? = entity.lastSyncedJson
        if (_tmpLastSyncedJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastSyncedJson)
        }
      }
    }
    // Because this is INSERT OR REPLACE, inserting a ConflictEntity whose id already exists
    // replaces that row. The resolved flag then takes whatever value the new entity carries.
    this.__insertAdapterOfConflictEntity = object : EntityInsertAdapter<ConflictEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conflicts` (`id`,`entityType`,`originalEntityId`,`localJson`,`remoteJson`,`createdAtEpochMillis`,`resolved`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConflictEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.originalEntityId)
        statement.bindText(4, entity.localJson)
        statement.bindText(5, entity.remoteJson)
        statement.bindLong(6, entity.createdAtEpochMillis)
        // The resolved flag is written as 0 or 1. observeConflicts shows only rows where it equals
        // 0.
        val _tmp: Int = if (entity.resolved) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    // The drive_imports insert covers eleven columns. remoteChecksum, localPath, sourceHash,
    // recipeId and message may be NULL. The other six are always bound with a value.
    this.__insertAdapterOfDriveImportRecord = object : EntityInsertAdapter<DriveImportRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `drive_imports` (`remoteFileId`,`remoteVersion`,`remoteChecksum`,`displayName`,`mimeType`,`localPath`,`sourceHash`,`recipeId`,`status`,`message`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DriveImportRecord) {
        // remoteFileId is bound first and is the value driveImport and deleteDriveImport look rows
        // up by.
        statement.bindText(1, entity.remoteFileId)
        statement.bindLong(2, entity.remoteVersion)
        val _tmpRemoteChecksum: String? = entity.remoteChecksum
        if (_tmpRemoteChecksum == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRemoteChecksum)
        }
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.mimeType)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLocalPath)
        }
        val _tmpSourceHash: String? = entity.sourceHash
        if (_tmpSourceHash == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceHash)
        }
        val _tmpRecipeId: String? = entity.recipeId
        if (_tmpRecipeId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRecipeId)
        }
        // status is bound as plain text. The review queries compare it with the literal
        // 'needs_review', so a record counts as awaiting review only if its status is spelled
        // exactly that way.
        statement.bindText(9, entity.status)
        val _tmpMessage: String? = entity.message
        if (_tmpMessage == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMessage)
        }
        // The timestamp is the last of the eleven parameters. Its position must stay in step with
        // the column list above.
        statement.bindLong(11, entity.updatedAtEpochMillis)
      }
    }
  }

  /**
   * The arguments false and true to performSuspending mean a write connection, not read-only, and
   * a transaction. The call suspends until the insert commits. If the insert throws, the
   * transaction is rolled back and the exception reaches the caller.
   */
  public override suspend fun upsertRecipe(record: RecipeRecord): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRecipeRecord.insert(_connection, record)
  }

  /**
   * Upserts a single meal-plan entry in its own write transaction. A second upsert with the same
   * key replaces the first entry.
   */
  public override suspend fun upsertMealPlan(record: MealPlanRecord): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMealPlanRecord.insert(_connection, record)
  }

  /**
   * All records in the list are written inside one transaction, so the whole batch lands or, if
   * any insert throws, none of it does. An empty list opens a transaction that inserts nothing.
   */
  public override suspend fun upsertShoppingItems(records: List<ShoppingItemRecord>): Unit =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfShoppingItemRecord.insert(_connection, records)
      }

  /**
   * Single-item form of the shopping upsert. It has its own transaction and uses the same adapter
   * as the batch form.
   */
  public override suspend fun upsertShoppingItem(record: ShoppingItemRecord): Unit =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfShoppingItemRecord.insert(_connection, record)
      }

  /**
   * Writes or replaces a deletion marker. A marker written with dirty true is then returned by
   * dirtyTombstones.
   */
  public override suspend fun upsertTombstone(tombstone: TombstoneEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTombstoneEntity.insert(_connection, tombstone)
  }

  /**
   * Replaces the whole sync-state row for the entity. Any field passed as null is stored as NULL
   * and does not keep its earlier value.
   */
  public override suspend fun upsertSyncState(state: SyncStateEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSyncStateEntity.insert(_connection, state)
  }

  /**
   * Despite its name, this method goes through the INSERT OR REPLACE adapter, so a conflict with
   * an existing id overwrites that row instead of failing.
   */
  public override suspend fun insertConflict(conflict: ConflictEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfConflictEntity.insert(_connection, conflict)
  }

  /**
   * Upserts an import record. Every column, including status and message, is replaced by the new
   * record's values.
   */
  public override suspend fun upsertDriveImport(record: DriveImportRecord): Unit =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfDriveImportRecord.insert(_connection, record)
      }

  /**
   * super@VaultDao_Impl calls the interface's default body. performInTransactionSuspending runs
   * that body and every DAO call it makes inside one transaction, so an exception anywhere rolls
   * all of them back.
   */
  public override suspend fun prepareForSyncProviderChange(): Unit = performInTransactionSuspending(__db) {
    super@VaultDao_Impl.prepareForSyncProviderChange()
  }

  /**
   * Passes id and now unchanged to the interface's default body, which runs in one transaction for
   * the same all-or-nothing reason as prepareForSyncProviderChange.
   */
  public override suspend fun deleteRecipe(id: String, now: Long): Unit = performInTransactionSuspending(__db)
      {
    super@VaultDao_Impl.deleteRecipe(id, now)
  }

  /**
   * createFlow takes false for inTransaction and watches only the recipes table. Each committed
   * change to that table reruns the block and emits a new full list. Writes to other tables do not
   * trigger it.
   */
  public override fun observeRecipes(): Flow<List<RecipeRecord>> {
    // Favorites, stored as 1, come first. Within each group, rows are sorted by title ignoring
    // ASCII case. For example, "apple pie" (not a favorite), "Banana bread" (favorite) and "Cake"
    // (not a favorite) come out as Banana bread, apple pie, Cake.
    val _sql: String = "SELECT * FROM recipes ORDER BY favorite DESC, title COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("recipes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name in the SELECT * result, so the order of columns in the table
        // does not matter. If a column is missing, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<RecipeRecord> = mutableListOf()
        // step() moves to the next row and returns false after the last one. An empty table
        // therefore yields an empty list, not null.
        while (_stmt.step()) {
          val _item: RecipeRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          // The flag is read as a Long and turned into a boolean by a nonzero test, so a stored 1
          // gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          // Arguments are passed by position, so their order must match the parameter order of
          // RecipeRecord's constructor.
          _item =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the native statement even when a column lookup or a row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * The arguments true and false mean a read-only connection with no transaction. A single lookup
   * needs neither a write lock nor atomicity.
   */
  public override suspend fun recipe(id: String): RecipeRecord? {
    val _sql: String = "SELECT * FROM recipes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind parameters are numbered from 1, so the single ? in the query is parameter 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: RecipeRecord?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _result =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query has no ORDER BY, so rows come back in whatever order SQLite returns them. A caller
   * that needs a stable order has to sort the list itself.
   */
  public override suspend fun allRecipes(): List<RecipeRecord> {
    val _sql: String = "SELECT * FROM recipes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<RecipeRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecipeRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _item =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 with no ORDER BY means that if several recipes share a sourceHash, this query does not
   * fix which one is returned. The result is null when none match.
   */
  public override suspend fun recipeBySourceHash(hash: String): RecipeRecord? {
    val _sql: String = "SELECT * FROM recipes WHERE sourceHash = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, hash)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: RecipeRecord?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _result =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The argument is compared for equality with the normalizedTitle column, not with title, so it
   * must already be in the same normalized form. Every matching row is returned, which can be more
   * than one.
   */
  public override suspend fun recipesByTitle(title: String): List<RecipeRecord> {
    val _sql: String = "SELECT * FROM recipes WHERE normalizedTitle = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, title)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<RecipeRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecipeRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _item =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search with SQLite LIKE, which ignores case for ASCII letters by default. For
   * example, the query "tom" matches searchText "green tomato soup". The argument is not escaped,
   * so a % or _ inside it acts as a wildcard.
   */
  public override fun searchRecipes(query: String): Flow<List<RecipeRecord>> {
    val _sql: String =
        "SELECT * FROM recipes WHERE searchText LIKE '%' || ? || '%' ORDER BY favorite DESC, title COLLATE NOCASE"
    // The Flow is rebuilt per query string and reruns on any change to recipes. Its results keep
    // the same favorites-first ordering as observeRecipes.
    return createFlow(__db, false, arrayOf("recipes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<RecipeRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecipeRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _item =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every meal-plan entry sorted by the text in dateIso. It reruns after each write to
   * meal_plan, including deletes and markAllMealPlanDirty.
   */
  public override fun observeMealPlan(): Flow<List<MealPlanRecord>> {
    val _sql: String = "SELECT * FROM meal_plan ORDER BY dateIso"
    return createFlow(__db, false, arrayOf("meal_plan")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<MealPlanRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealPlanRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _item =
              MealPlanRecord(_tmpId,_tmpDateIso,_tmpJson,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches the whole shopping_items table, so a change to an item on another list also reruns
   * this query and emits a list that may not have changed.
   */
  public override fun observeShoppingItems(listId: String): Flow<List<ShoppingItemRecord>> {
    // Unchecked items, stored as 0, sort before checked ones, and each group is sorted by
    // normalizedName. For example, checked "eggs" and unchecked "milk" and "bread" come out as
    // bread, milk, eggs.
    val _sql: String = "SELECT * FROM shopping_items WHERE listId = ? ORDER BY checked, normalizedName"
    return createFlow(__db, false, arrayOf("shopping_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, listId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<ShoppingItemRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShoppingItemRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          val _tmpChecked: Boolean
          val _tmp: Int
          // The checked column is read back through the same nonzero test as the other flags.
          _tmp = _stmt.getLong(_columnIndexOfChecked).toInt()
          _tmpChecked = _tmp != 0
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _item =
              ShoppingItemRecord(_tmpId,_tmpListId,_tmpChecked,_tmpNormalizedName,_tmpJson,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only tombstones written or marked with dirty equal to 1. The binders and
   * markAllTombstonesDirty write exactly that value.
   */
  public override suspend fun dirtyTombstones(): List<TombstoneEntity> {
    val _sql: String = "SELECT * FROM tombstones WHERE dirty = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfDeletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "deletedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<TombstoneEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TombstoneEntity
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpDeletedAtEpochMillis: Long
          _tmpDeletedAtEpochMillis = _stmt.getLong(_columnIndexOfDeletedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _item =
              TombstoneEntity(_tmpEntityType,_tmpEntityId,_tmpDeletedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every recipe whose dirty flag is 1, in no defined order. After markAllRecipesDirty this
   * is the whole table.
   */
  public override suspend fun dirtyRecipes(): List<RecipeRecord> {
    val _sql: String = "SELECT * FROM recipes WHERE dirty = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNormalizedTitle: Int = getColumnIndexOrThrow(_stmt, "normalizedTitle")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<RecipeRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecipeRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNormalizedTitle: String
          _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpSourceHash: String
          _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _item =
              RecipeRecord(_tmpId,_tmpTitle,_tmpNormalizedTitle,_tmpSearchText,_tmpSourceHash,_tmpJson,_tmpFavorite,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Meal-plan counterpart of dirtyRecipes. The query and the row mapping are the same as in
   * observeMealPlan but run once, without a Flow.
   */
  public override suspend fun dirtyMealPlan(): List<MealPlanRecord> {
    val _sql: String = "SELECT * FROM meal_plan WHERE dirty = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<MealPlanRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealPlanRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _item =
              MealPlanRecord(_tmpId,_tmpDateIso,_tmpJson,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns dirty shopping items from all lists together. Unlike observeShoppingItems, it applies
   * no listId filter and no ordering.
   */
  public override suspend fun dirtyShoppingItems(): List<ShoppingItemRecord> {
    val _sql: String = "SELECT * FROM shopping_items WHERE dirty = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<ShoppingItemRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShoppingItemRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          val _tmpChecked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChecked).toInt()
          _tmpChecked = _tmp != 0
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          _item =
              ShoppingItemRecord(_tmpId,_tmpListId,_tmpChecked,_tmpNormalizedName,_tmpJson,_tmpUpdatedAtEpochMillis,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one sync-state row by entity type and id. Null means the entity has no stored sync
   * state, for example after clearSyncState.
   */
  public override suspend fun syncState(type: String, id: String): SyncStateEntity? {
    val _sql: String = "SELECT * FROM sync_state WHERE entityType = ? AND entityId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The two parameters are bound in the order their ? marks appear in the SQL: type first,
        // then id.
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfRemoteChecksum: Int = getColumnIndexOrThrow(_stmt, "remoteChecksum")
        val _columnIndexOfLastSyncedJson: Int = getColumnIndexOrThrow(_stmt, "lastSyncedJson")
        val _result: SyncStateEntity?
        if (_stmt.step()) {
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpRemoteFileId: String?
          if (_stmt.isNull(_columnIndexOfRemoteFileId)) {
            _tmpRemoteFileId = null
          } else {
            _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          }
          val _tmpRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfRemoteVersion)) {
            _tmpRemoteVersion = null
          } else {
            _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion)
          }
          val _tmpRemoteChecksum: String?
          if (_stmt.isNull(_columnIndexOfRemoteChecksum)) {
            _tmpRemoteChecksum = null
          } else {
            _tmpRemoteChecksum = _stmt.getText(_columnIndexOfRemoteChecksum)
          }
          val _tmpLastSyncedJson: String?
          if (_stmt.isNull(_columnIndexOfLastSyncedJson)) {
            _tmpLastSyncedJson = null
          } else {
            _tmpLastSyncedJson = _stmt.getText(_columnIndexOfLastSyncedJson)
          }
          _result =
              SyncStateEntity(_tmpEntityType,_tmpEntityId,_tmpRemoteFileId,_tmpRemoteVersion,_tmpRemoteChecksum,_tmpLastSyncedJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only conflicts whose resolved flag is 0 are emitted, newest first by createdAtEpochMillis.
   * resolveConflict therefore removes a row from the next emission.
   */
  public override fun observeConflicts(): Flow<List<ConflictEntity>> {
    val _sql: String = "SELECT * FROM conflicts WHERE resolved = 0 ORDER BY createdAtEpochMillis DESC"
    return createFlow(__db, false, arrayOf("conflicts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfOriginalEntityId: Int = getColumnIndexOrThrow(_stmt, "originalEntityId")
        val _columnIndexOfLocalJson: Int = getColumnIndexOrThrow(_stmt, "localJson")
        val _columnIndexOfRemoteJson: Int = getColumnIndexOrThrow(_stmt, "remoteJson")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _result: MutableList<ConflictEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConflictEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpOriginalEntityId: String
          _tmpOriginalEntityId = _stmt.getText(_columnIndexOfOriginalEntityId)
          val _tmpLocalJson: String
          _tmpLocalJson = _stmt.getText(_columnIndexOfLocalJson)
          val _tmpRemoteJson: String
          _tmpRemoteJson = _stmt.getText(_columnIndexOfRemoteJson)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpResolved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp != 0
          _item =
              ConflictEntity(_tmpId,_tmpEntityType,_tmpOriginalEntityId,_tmpLocalJson,_tmpRemoteJson,_tmpCreatedAtEpochMillis,_tmpResolved)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the import record whose remoteFileId equals the argument. Only the first row is
   * mapped, and the result is null when none matches.
   */
  public override suspend fun driveImport(remoteFileId: String): DriveImportRecord? {
    val _sql: String = "SELECT * FROM drive_imports WHERE remoteFileId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, remoteFileId)
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfRemoteChecksum: Int = getColumnIndexOrThrow(_stmt, "remoteChecksum")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: DriveImportRecord?
        if (_stmt.step()) {
          val _tmpRemoteFileId: String
          _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          val _tmpRemoteVersion: Long
          // remoteVersion is read without a null check, which matches its non-null field and the
          // bindLong in the adapter.
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion)
          val _tmpRemoteChecksum: String?
          if (_stmt.isNull(_columnIndexOfRemoteChecksum)) {
            _tmpRemoteChecksum = null
          } else {
            _tmpRemoteChecksum = _stmt.getText(_columnIndexOfRemoteChecksum)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpSourceHash: String?
          if (_stmt.isNull(_columnIndexOfSourceHash)) {
            _tmpSourceHash = null
          } else {
            _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          }
          val _tmpRecipeId: String?
          if (_stmt.isNull(_columnIndexOfRecipeId)) {
            _tmpRecipeId = null
          } else {
            _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              DriveImportRecord(_tmpRemoteFileId,_tmpRemoteVersion,_tmpRemoteChecksum,_tmpDisplayName,_tmpMimeType,_tmpLocalPath,_tmpSourceHash,_tmpRecipeId,_tmpStatus,_tmpMessage,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every import record whatever its status, in no defined order.
   */
  public override suspend fun driveImports(): List<DriveImportRecord> {
    val _sql: String = "SELECT * FROM drive_imports"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfRemoteChecksum: Int = getColumnIndexOrThrow(_stmt, "remoteChecksum")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<DriveImportRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: DriveImportRecord
          val _tmpRemoteFileId: String
          _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          val _tmpRemoteVersion: Long
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion)
          val _tmpRemoteChecksum: String?
          if (_stmt.isNull(_columnIndexOfRemoteChecksum)) {
            _tmpRemoteChecksum = null
          } else {
            _tmpRemoteChecksum = _stmt.getText(_columnIndexOfRemoteChecksum)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpSourceHash: String?
          if (_stmt.isNull(_columnIndexOfSourceHash)) {
            _tmpSourceHash = null
          } else {
            _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          }
          val _tmpRecipeId: String?
          if (_stmt.isNull(_columnIndexOfRecipeId)) {
            _tmpRecipeId = null
          } else {
            _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              DriveImportRecord(_tmpRemoteFileId,_tmpRemoteVersion,_tmpRemoteChecksum,_tmpDisplayName,_tmpMimeType,_tmpLocalPath,_tmpSourceHash,_tmpRecipeId,_tmpStatus,_tmpMessage,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the first record with status 'needs_review' by displayName, ignoring ASCII case. For
   * example, "apple.pdf" comes before "Banana.pdf", whereas a case-sensitive sort would put
   * "Banana.pdf" first. The result is null once no record awaits review.
   */
  public override suspend fun nextDriveImportForReview(): DriveImportRecord? {
    val _sql: String =
        "SELECT * FROM drive_imports WHERE status = 'needs_review' ORDER BY displayName COLLATE NOCASE LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfRemoteChecksum: Int = getColumnIndexOrThrow(_stmt, "remoteChecksum")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: DriveImportRecord?
        if (_stmt.step()) {
          val _tmpRemoteFileId: String
          _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          val _tmpRemoteVersion: Long
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion)
          val _tmpRemoteChecksum: String?
          if (_stmt.isNull(_columnIndexOfRemoteChecksum)) {
            _tmpRemoteChecksum = null
          } else {
            _tmpRemoteChecksum = _stmt.getText(_columnIndexOfRemoteChecksum)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpSourceHash: String?
          if (_stmt.isNull(_columnIndexOfSourceHash)) {
            _tmpSourceHash = null
          } else {
            _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          }
          val _tmpRecipeId: String?
          if (_stmt.isNull(_columnIndexOfRecipeId)) {
            _tmpRecipeId = null
          } else {
            _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              DriveImportRecord(_tmpRemoteFileId,_tmpRemoteVersion,_tmpRemoteChecksum,_tmpDisplayName,_tmpMimeType,_tmpLocalPath,_tmpSourceHash,_tmpRecipeId,_tmpStatus,_tmpMessage,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter and ordering as nextDriveImportForReview without LIMIT. It reruns after any write
   * to drive_imports, including writes to records that are not awaiting review.
   */
  public override fun observeDriveImportsForReview(): Flow<List<DriveImportRecord>> {
    val _sql: String =
        "SELECT * FROM drive_imports WHERE status = 'needs_review' ORDER BY displayName COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("drive_imports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remoteVersion")
        val _columnIndexOfRemoteChecksum: Int = getColumnIndexOrThrow(_stmt, "remoteChecksum")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSourceHash: Int = getColumnIndexOrThrow(_stmt, "sourceHash")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<DriveImportRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: DriveImportRecord
          val _tmpRemoteFileId: String
          _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          val _tmpRemoteVersion: Long
          _tmpRemoteVersion = _stmt.getLong(_columnIndexOfRemoteVersion)
          val _tmpRemoteChecksum: String?
          if (_stmt.isNull(_columnIndexOfRemoteChecksum)) {
            _tmpRemoteChecksum = null
          } else {
            _tmpRemoteChecksum = _stmt.getText(_columnIndexOfRemoteChecksum)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpSourceHash: String?
          if (_stmt.isNull(_columnIndexOfSourceHash)) {
            _tmpSourceHash = null
          } else {
            _tmpSourceHash = _stmt.getText(_columnIndexOfSourceHash)
          }
          val _tmpRecipeId: String?
          if (_stmt.isNull(_columnIndexOfRecipeId)) {
            _tmpRecipeId = null
          } else {
            _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              DriveImportRecord(_tmpRemoteFileId,_tmpRemoteVersion,_tmpRemoteChecksum,_tmpDisplayName,_tmpMimeType,_tmpLocalPath,_tmpSourceHash,_tmpRecipeId,_tmpStatus,_tmpMessage,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the import records with exactly the given status text.
   */
  public override suspend fun driveImportCount(status: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM drive_imports WHERE status = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        val _result: Int
        // COUNT(*) always produces one row, even when nothing matches, so a status with no records
        // gives 0 from the count itself. The else branch is a fallback only.
        if (_stmt.step()) {
          val _tmp: Int
          // Result columns are numbered from 0, unlike bind parameters, so 0 is the single count
          // column. The Long is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the recipes row, taking no timestamp and touching no other table here. An id that
   * does not exist deletes nothing and does not throw.
   */
  public override suspend fun deleteRecipeRecord(id: String) {
    val _sql: String = "DELETE FROM recipes WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // One step() executes the DELETE, and its return value is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the meal_plan row with this id, inside a write transaction.
   */
  public override suspend fun deleteMealPlanRecord(id: String) {
    val _sql: String = "DELETE FROM meal_plan WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the shopping item with this id, whichever list it belongs to.
   */
  public override suspend fun deleteShoppingItemRecord(id: String) {
    val _sql: String = "DELETE FROM shopping_items WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every sync_state row in one statement. Afterwards syncState returns null for every
   * entity until upsertSyncState writes new rows.
   */
  public override suspend fun clearSyncState() {
    val _sql: String = "DELETE FROM sync_state"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the dirty flag on every recipe, so the next dirtyRecipes call returns the whole table.
   * observeRecipes also re-emits, because the recipes table changed.
   */
  public override suspend fun markAllRecipesDirty() {
    val _sql: String = "UPDATE recipes SET dirty = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the dirty flag on every meal-plan row, so dirtyMealPlan then returns them all.
   */
  public override suspend fun markAllMealPlanDirty() {
    val _sql: String = "UPDATE meal_plan SET dirty = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the dirty flag on every shopping item across all lists, which also makes each
   * observeShoppingItems Flow re-emit.
   */
  public override suspend fun markAllShoppingItemsDirty() {
    val _sql: String = "UPDATE shopping_items SET dirty = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the dirty flag on every tombstone, so dirtyTombstones then returns them all.
   */
  public override suspend fun markAllTombstonesDirty() {
    val _sql: String = "UPDATE tombstones SET dirty = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets resolved to 1 for one conflict but keeps the row. The row then drops out of
   * observeConflicts, which re-emits. An unknown id updates nothing.
   */
  public override suspend fun resolveConflict(id: String) {
    val _sql: String = "UPDATE conflicts SET resolved = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties drive_imports. Afterwards driveImportCount returns 0 for every status and
   * nextDriveImportForReview returns null.
   */
  public override suspend fun clearDriveImports() {
    val _sql: String = "DELETE FROM drive_imports"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the import record for one remote file. Any other records are left as they are.
   */
  public override suspend fun deleteDriveImport(remoteFileId: String) {
    val _sql: String = "DELETE FROM drive_imports WHERE remoteFileId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, remoteFileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every field here maps straight to text or an integer, so no
     * TypeConverter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
