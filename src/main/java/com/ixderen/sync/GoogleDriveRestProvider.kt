/*
 * Talks to the Google Drive v3 REST API to store sync objects and to find recipe source files
 * under one selected folder. Sync objects are files tagged through appProperties with a vault
 * marker, an entity type and an entity id. They live in a data folder inside the selected folder;
 * that folder is found by listing child folders, or created on demand, and objects still lying
 * directly in the selected folder are moved into it while listing. Folder access and the
 * data-folder choice are cached in instance fields after the first lookup, and the data-folder
 * state is guarded by a mutex. Each HTTP call made here goes through request, which fetches a
 * fresh token, caps response size and maps failures to sync exceptions, while writes check
 * versions and ETags so that remote edits surface as RemoteChangedException.
 */
package com.ixderen.sync

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the id of the selected Drive folder and a suspend token supplier that is invoked once per
 * HTTP request. Folder capabilities and the data-folder choice are cached per instance, so one
 * instance serves one folder for its whole lifetime.
 */
class GoogleDriveRestProvider(
    private val folderId: String,
    private val tokenProvider: suspend () -> String
) : SyncProvider {
    /**
     * Fails construction with IllegalArgumentException rather than building Drive queries around
     * an empty parent id.
     */
    init { require(folderId.isNotBlank()) { "folderId cannot be blank" } }

    /**
     * Reports listing and writing rights. Resolving the data folder here may create it when the
     * selected folder allows adding children, so this call can write to Drive.
     */
    override suspend fun capabilities(): SyncCapabilities = withContext(Dispatchers.IO) {
        val parent = selectedFolderAccess()
        val dataFolder = resolveDataFolder(createIfAllowed = parent.canAddChildren)
        // A missing data folder does not block listing; only an existing but unlistable one does.
        val canList = parent.canListChildren && (dataFolder?.canListChildren ?: true)
        // Write rights come only from the data folder's canAddChildren, and the same flag fills
        // both the second and third SyncCapabilities arguments.
        val canWrite = dataFolder?.canAddChildren == true
        SyncCapabilities(canList, canWrite, canWrite)
    }

    /**
     * Gathers every vault-tagged object from the selected folder and from each recognized data
     * folder. resolveDataFolder must run first, because it fills dataFolderResolution, whose
     * recognized ids are read below.
     */
    override suspend fun listObjects(): List<RemoteObject> = withContext(Dispatchers.IO) {
        val parent = selectedFolderAccess()
        val dataFolder = resolveDataFolder(createIfAllowed = parent.canAddChildren)
        val output = mutableListOf<RemoteObject>()
        // Objects lying directly in the selected folder are moved into the data folder when possible.
        for (legacy in listVaultObjects(folderId)) {
            if (shouldMigrateLegacyObject(dataFolder, legacy)) {
                // A SyncPermissionException from the move leaves the object listed at its old
                // place; a RemoteChangedException is not caught and aborts the whole listing.
                val movedOrCurrent = try {
                    // checkNotNull holds here because shouldMigrateLegacyObject returns true only
                    // when dataFolder is non-null.
                    moveLegacyVaultObject(legacy, checkNotNull(dataFolder).id)
                } catch (_: SyncPermissionException) { legacy }
                output += movedOrCurrent
            } else output += legacy
        }
        // Every recognized candidate folder is listed, not only the selected one, so objects in
        // duplicate data folders stay visible. The selected folder id is dropped because it was
        // already listed above, and sorting makes the request order repeatable.
        val recognizedFolderIds = dataFolderResolution?.recognizedFolderIds.orEmpty()
        recognizedFolderIds
            .filterNot { it == folderId }
            .sorted()
            .forEach { output += listVaultObjects(it) }
        // A file moved above shows up again in the data folder listing; distinctBy keeps the first
        // occurrence, which is the result of the move. The final order is entity type ordinal,
        // then entity id, then file id.
        output
            .distinctBy { it.fileId }
            .sortedWith(compareBy<RemoteObject> { it.key.type.ordinal }.thenBy { it.key.entityId }.thenBy { it.fileId })
    }

    /**
     * Pages through non-trashed children of parentId that carry the vault marker, up to 1000 per
     * page, until Drive stops sending nextPageToken. Items that parseRemote rejects, such as those
     * with no type or entity id, are dropped silently.
     */
    private suspend fun listVaultObjects(parentId: String): List<RemoteObject> {
        val output = mutableListOf<RemoteObject>()
        var pageToken: String? = null
        do {
            // The parent id goes through driveQueryLiteral, so a quote or backslash in the id
            // cannot end the string literal in the query.
            val query = "'${driveQueryLiteral(parentId)}' in parents and trashed = false and " +
                "appProperties has { key='vault' and value='$VAULT_MARKER' }"
            val fields = "nextPageToken,files(id,name,mimeType,version,md5Checksum,modifiedTime,parents,capabilities(canEdit),appProperties)"
            val url = buildString {
                append("$API/files?q=").append(encode(query))
                append("&spaces=drive&pageSize=1000&orderBy=").append(encode(VAULT_LIST_ORDER_BY))
                append("&supportsAllDrives=true&includeItemsFromAllDrives=true")
                append("&fields=").append(encode(fields))
                pageToken?.let { append("&pageToken=").append(encode(it)) }
            }
            val response = request("GET", url)
            val root = JSONObject(response.body.decodeToString())
            val files = root.optJSONArray("files") ?: JSONArray()
            for (i in 0 until files.length()) parseRemote(files.getJSONObject(i))?.let(output::add)
            // optString yields an empty string when the key is missing, so a blank token ends the
            // loop.
            pageToken = root.optString("nextPageToken").takeIf { it.isNotBlank() }
        } while (pageToken != null)
        return output
    }

    /**
     * Moves one object from the selected folder into the data folder by swapping parents in a
     * metadata-only PATCH. It rereads the metadata first and returns it unchanged when the file
     * already sits in the data folder, or in any parent other than the selected folder. A deleted
     * file raises RemoteChangedException.
     */
    private suspend fun moveLegacyVaultObject(
        legacy: RemoteObject,
        dataFolderId: String
    ): RemoteObject {
        val current = metadata(legacy.fileId)
            ?: throw RemoteChangedException("${legacy.name} was removed from Google Drive")
        if (dataFolderId in current.parents && folderId !in current.parents) return current
        if (current.parents.isNotEmpty() && folderId !in current.parents) {
            // The object already lives outside the selected folder; leave it there.
            return current
        }
        // This refuses to move a file edited since it was listed; the If-Match ETag sent below
        // adds a server-side check, which request turns into RemoteChangedException on status 412.
        if (current.version != legacy.version) {
            throw RemoteChangedException("${legacy.name} changed in Google Drive")
        }
        val fields = encode("id,name,mimeType,version,md5Checksum,modifiedTime,parents,capabilities(canEdit),appProperties")
        val url = buildString {
            append("$API/files/").append(encode(legacy.fileId))
            append("?addParents=").append(encode(dataFolderId))
            append("&removeParents=").append(encode(folderId))
            append("&supportsAllDrives=true&fields=").append(fields)
        }
        // The body is an empty JSON object because only the addParents and removeParents query
        // parameters change the file.
        val response = request(
            method = "PATCH",
            url = url,
            body = "{}".encodeToByteArray(),
            contentType = "application/json; charset=UTF-8",
            extraHeaders = current.etag?.let { mapOf("If-Match" to it) } ?: emptyMap()
        )
        // Passing the response ETag keeps it on the returned object for a later conditional write.
        return parseRemote(JSONObject(response.body.decodeToString()), response.etag)
            ?: throw SyncProtocolException("Drive returned a moved file without vault metadata")
    }

    /**
     * Returns the raw content through alt=media; request rejects bodies larger than
     * MAX_RESPONSE_BYTES.
     */
    override suspend fun download(remote: RemoteObject): ByteArray = withContext(Dispatchers.IO) {
        request("GET", "$API/files/${encode(remote.fileId)}?alt=media&supportsAllDrives=true").body
    }

    /**
     * Walks the selected folder tree breadth-first and collects files that look like supported
     * recipe sources. resolveDataFolder runs without creation only to fill dataFolderResolution,
     * whose recognized ids are then kept out of the walk.
     */
    override suspend fun listRecipeSources(): List<RemoteRecipeSource> = withContext(Dispatchers.IO) {
        resolveDataFolder(createIfAllowed = false)
        val vaultDataFolderIds = dataFolderResolution?.recognizedFolderIds.orEmpty()
        val discovered = mutableListOf<RemoteRecipeSource>()
        val pendingFolders = ArrayDeque<String>().apply { add(folderId) }
        val visitedFolders = mutableSetOf<String>()

        while (pendingFolders.isNotEmpty()) {
            val parentId = pendingFolders.removeFirst()
            // A folder reached through more than one parent is listed only once, which also stops
            // cycles.
            if (!visitedFolders.add(parentId)) continue
            var pageToken: String? = null
            do {
                val query = "'${driveQueryLiteral(parentId)}' in parents and trashed = false"
                val fields = "nextPageToken,files(id,name,mimeType,version,md5Checksum,modifiedTime,size,capabilities(canDownload),appProperties)"
                val url = buildString {
                    append("$API/files?q=").append(encode(query))
                    append("&spaces=drive&pageSize=1000&orderBy=").append(encode(RECIPE_LIST_ORDER_BY))
                    append("&supportsAllDrives=true&includeItemsFromAllDrives=true")
                    append("&fields=").append(encode(fields))
                    pageToken?.let { append("&pageToken=").append(encode(it)) }
                }
                val response = request("GET", url)
                val root = JSONObject(response.body.decodeToString())
                val files = root.optJSONArray("files") ?: JSONArray()
                for (i in 0 until files.length()) {
                    val item = files.getJSONObject(i)
                    val fileId = item.optString("id")
                    val name = item.optString("name")
                    val mimeType = item.optString("mimeType")
                    val markedAsVaultObject = item.optJSONObject("appProperties")
                        ?.optString("vault") == VAULT_MARKER
                    // Vault objects, items with no id and data folders are skipped before the
                    // folder check, so the walk never descends into a data folder.
                    if (shouldSkipRecipeTraversal(fileId, markedAsVaultObject, vaultDataFolderIds)) continue
                    // Subfolders are queued for a later pass rather than recursed into, which
                    // keeps the walk breadth-first.
                    if (mimeType == FOLDER_MIME_TYPE) {
                        pendingFolders += fileId
                        continue
                    }
                    // A file passes when either its MIME type or its name extension is supported;
                    // for example, "notes.MD" passes with any MIME type.
                    if (!isSupportedRecipeSource(name, mimeType)) continue
                    // Missing fields fall back to defaults: a blank name gets a fixed label,
                    // version becomes 0, checksum, time and size become null, and canDownload is
                    // true when capabilities are absent.
                    discovered += RemoteRecipeSource(
                        fileId = fileId,
                        name = name.ifBlank { "Drive recipe" },
                        mimeType = mimeType,
                        version = item.optLong("version", 0L),
                        checksum = item.optString("md5Checksum").takeIf { it.isNotBlank() },
                        modifiedTime = item.optString("modifiedTime").takeIf { it.isNotBlank() },
                        sizeBytes = item.optString("size").toLongOrNull(),
                        canDownload = item.optJSONObject("capabilities")?.optBoolean("canDownload", true) ?: true
                    )
                }
                // The cap counts found files, queued folders and visited folders together and is
                // checked after each page. For example, 4,990 files plus 8 queued plus 3 visited
                // is 5,001, which throws IllegalStateException.
                if (discovered.size + pendingFolders.size + visitedFolders.size > MAX_DISCOVERED_ITEMS) {
                    error("The selected Drive folder contains too many recipe files or subfolders. Limit it to $MAX_DISCOVERED_ITEMS items.")
                }
                pageToken = root.optString("nextPageToken").takeIf { it.isNotBlank() }
            } while (pageToken != null)
        }
        // Names are compared in lowercase, and the file id breaks ties, so equal names keep a
        // stable order.
        discovered.sortedWith(compareBy<RemoteRecipeSource> { it.name.lowercase() }.thenBy { it.fileId })
    }

    /**
     * Fills the cached data-folder state without creating anything, then hands the source and this
     * provider to the package-level downloadRecipeSource.
     */
    override suspend fun downloadRecipeSource(source: RemoteRecipeSource): RecipeSourcePayload = withContext(Dispatchers.IO) {
        resolveDataFolder(createIfAllowed = false)
        downloadRecipeSource(source, this@GoogleDriveRestProvider)
    }

    /**
     * Builds a browser link from the file id alone; no request is made.
     */
    override fun sourceUri(source: RemoteRecipeSource): String = driveSourceUri(source.fileId)

    /**
     * Fetches the selected folder's name. It throws IllegalStateException when the id points at a
     * non-folder and falls back to a fixed label when the name is blank.
     */
    suspend fun folderDisplayName(): String = withContext(Dispatchers.IO) {
        val url = "$API/files/${encode(folderId)}?fields=${encode("name,mimeType")}&supportsAllDrives=true"
        val response = request("GET", url)
        val root = JSONObject(response.body.decodeToString())
        requireFolderMimeType(root.optString("mimeType"))
        root.optString("name").ifBlank { "Google Drive recipes" }
    }

    /**
     * Reads the selected folder's capabilities once and caches them in parentAccess; later calls
     * reuse the cached value. canAddChildren falls back to canEdit when Drive omits it, and
     * listing defaults to allowed.
     */
    private suspend fun selectedFolderAccess(): DriveFolderAccess {
        parentAccess?.let { return it }
        val fields = "id,mimeType,capabilities(canAddChildren,canEdit,canListChildren)"
        val response = request(
            "GET",
            "$API/files/${encode(folderId)}?fields=${encode(fields)}&supportsAllDrives=true"
        )
        val root = JSONObject(response.body.decodeToString())
        requireFolderMimeType(root.optString("mimeType"))
        val caps = root.optJSONObject("capabilities") ?: JSONObject()
        return DriveFolderAccess(
            canListChildren = caps.optBoolean("canListChildren", true),
            canAddChildren = caps.optBoolean("canAddChildren", caps.optBoolean("canEdit", false)),
            canEdit = caps.optBoolean("canEdit", false)
        ).also { parentAccess = it }
    }

    /**
     * Cached result of selectedFolderAccess; it stays null until the first successful lookup.
     */
    private var parentAccess: DriveFolderAccess? = null
    /**
     * Holds the chosen data folder plus the ids of all recognized candidate folders. It is written
     * only inside resolveDataFolder while dataFolderMutex is held.
     */
    private var dataFolderResolution: DriveDataFolderResolution? = null
    /**
     * Set after the first candidate listing, so later resolutions skip the listing even when it
     * found nothing.
     */
    private var dataFolderLookupComplete = false
    /**
     * Serializes resolveDataFolder so that concurrent callers neither list candidates twice nor
     * create two data folders.
     */
    private val dataFolderMutex = Mutex()

    /**
     * Returns the data folder to use and lists candidates only on the first call. When the chosen
     * folder is missing or not writable and createIfAllowed is true, a new folder is created,
     * selected and added to the recognized ids. The older folders are still listed. For example, a
     * read-only folder with the data-folder name inside a writable selected folder leads to a new
     * folder beside it.
     */
    private suspend fun resolveDataFolder(createIfAllowed: Boolean): DriveDataFolderCandidate? =
        dataFolderMutex.withLock {
            if (!dataFolderLookupComplete) {
                val candidates = listDataFolderCandidates()
                dataFolderResolution = DriveDataFolderResolution(
                    selected = selectDataFolder(candidates),
                    recognizedFolderIds = candidates.map { it.id }.toSet()
                )
                dataFolderLookupComplete = true
            }
            // Once the block above has run, dataFolderResolution is always set, so this default
            // only satisfies the nullable type.
            var resolution = dataFolderResolution ?: DriveDataFolderResolution(null, emptySet())
            if (resolution.selected?.canAddChildren != true && createIfAllowed) {
                val created = createDataFolder()
                resolution = DriveDataFolderResolution(
                    selected = created,
                    recognizedFolderIds = resolution.recognizedFolderIds + created.id
                ).also { dataFolderResolution = it }
            }
            resolution.selected
        }

    /**
     * Lists non-trashed child folders of the selected folder and keeps those that
     * dataFolderCandidate accepts, paging as listVaultObjects does. More than MAX_DISCOVERED_ITEMS
     * accepted candidates raises IllegalStateException.
     */
    private suspend fun listDataFolderCandidates(): List<DriveDataFolderCandidate> {
        val output = mutableListOf<DriveDataFolderCandidate>()
        var pageToken: String? = null
        do {
            val query = "'${driveQueryLiteral(folderId)}' in parents " +
                "and trashed = false and mimeType = '$FOLDER_MIME_TYPE'"
            val fields = "nextPageToken,files(id,name,mimeType,createdTime," +
                "capabilities(canAddChildren,canEdit,canListChildren),appProperties)"
            val url = buildString {
                append("$API/files?q=").append(encode(query))
                append("&spaces=drive&pageSize=1000&orderBy=").append(encode(VAULT_LIST_ORDER_BY))
                append("&supportsAllDrives=true&includeItemsFromAllDrives=true")
                append("&fields=").append(encode(fields))
                pageToken?.let { append("&pageToken=").append(encode(it)) }
            }
            val root = JSONObject(request("GET", url).body.decodeToString())
            val files = root.optJSONArray("files") ?: JSONArray()
            for (index in 0 until files.length()) {
                dataFolderCandidate(files.getJSONObject(index))?.let(output::add)
            }
            if (output.size > MAX_DISCOVERED_ITEMS) error("The selected Drive folder contains too many data folders.")
            pageToken = root.optString("nextPageToken").takeIf { it.isNotBlank() }
        } while (pageToken != null)
        return output
    }

    /**
     * Creates the data folder under the selected folder with the marker appProperties from
     * dataFolderProperties, so later listings recognize it by marker and not only by name.
     */
    private suspend fun createDataFolder(): DriveDataFolderCandidate {
        val metadata = JSONObject().apply {
            put("name", DATA_FOLDER_NAME)
            put("mimeType", FOLDER_MIME_TYPE)
            put("parents", JSONArray().put(folderId))
            put("appProperties", JSONObject(dataFolderProperties()))
        }.toString().encodeToByteArray()
        val fields = "id,name,mimeType,createdTime," +
            "capabilities(canAddChildren,canEdit,canListChildren),appProperties"
        val response = request(
            "POST",
            "$API/files?supportsAllDrives=true&fields=${encode(fields)}",
            metadata,
            "application/json; charset=UTF-8"
        )
        // assumeWritable makes the new folder count as writable and editable if the response
        // leaves out capabilities.
        return dataFolderCandidate(JSONObject(response.body.decodeToString()), assumeWritable = true)
            ?: throw SyncProtocolException("Drive did not return the Family Recipe Vault data folder")
    }

    /**
     * Turns one Drive file JSON into a candidate. It returns null when the id is blank, when the
     * item is not a folder, or when the item is neither marked nor named DATA_FOLDER_NAME. Marking
     * needs both the vault marker and the data-folder role. Missing capabilities default to
     * listable, and adding children and editing default to assumeWritable.
     */
    private fun dataFolderCandidate(
        item: JSONObject,
        assumeWritable: Boolean = false
    ): DriveDataFolderCandidate? {
        val id = item.optString("id").takeIf { it.isNotBlank() } ?: return null
        val name = item.optString("name")
        val mimeType = item.optString("mimeType")
        if (mimeType != FOLDER_MIME_TYPE) return null
        val properties = item.optJSONObject("appProperties")
        val markedAsVaultData = properties != null &&
            properties.optString("vault") == VAULT_MARKER &&
            properties.optString(DATA_FOLDER_ROLE_KEY) == DATA_FOLDER_ROLE
        if (!isRecognizedDataFolder(name, mimeType, markedAsVaultData)) return null
        val capabilities = item.optJSONObject("capabilities") ?: JSONObject()
        return DriveDataFolderCandidate(
            id = id,
            name = name,
            mimeType = mimeType,
            markedAsVaultData = markedAsVaultData,
            createdTime = item.optString("createdTime").takeIf { it.isNotBlank() },
            canListChildren = capabilities.optBoolean("canListChildren", true),
            canAddChildren = capabilities.optBoolean("canAddChildren", assumeWritable),
            canEdit = capabilities.optBoolean("canEdit", assumeWritable)
        )
    }

    /**
     * Returns the parent id for new files and creates the data folder when the selected folder
     * allows it. It throws SyncPermissionException when no data folder exists and none can be
     * made, or when the chosen one cannot take children.
     */
    private suspend fun writableDataFolderId(): String {
        val parent = selectedFolderAccess()
        val dataFolder = resolveDataFolder(createIfAllowed = parent.canAddChildren)
            ?: throw SyncPermissionException(
                "Family Recipe Vault Data is missing and this account cannot create it."
            )
        if (!dataFolder.canAddChildren) {
            throw SyncPermissionException("The Family Recipe Vault data folder is read-only")
        }
        return dataFolder.id
    }

    /**
     * Switches to the IO dispatcher and delegates to the package-level upsert, passing this
     * provider.
     */
    override suspend fun upsert(
        key: RemoteKey,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject?
    ): RemoteObject = withContext(Dispatchers.IO) {
        upsert(key, content, mimeType, expected, this@GoogleDriveRestProvider)
    }

    override suspend fun uploadAttachment(
        ownerType: EntityType,
        ownerId: String,
        attachmentKind: String,
        displayName: String,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject?
    ): RemoteObject = withContext(Dispatchers.IO) {
        // mimeType is passed before content here, the reverse of this method's own parameter
        // order.
        uploadAttachment(ownerType, ownerId, attachmentKind, displayName, mimeType, content, expected, this@GoogleDriveRestProvider)
    }

    /**
     * Creates a file when expected is null and otherwise overwrites expected's file, sending
     * metadata and content in one multipart upload. An update rereads the metadata, requires the
     * same version as expected, and sends the fresh ETag as If-Match, so a change between the read
     * and the write fails with a 412 that becomes RemoteChangedException.
     */
    internal suspend fun upsertFile(
        name: String,
        properties: Map<String, String>,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject?
    ): RemoteObject {
        if (expected != null && !expected.canEdit) {
            throw SyncPermissionException("Drive file ${expected.name} is read-only")
        }
        // New files are created inside the writable data folder.
        val parentId =
            if (expected == null) writableDataFolderId() else null
        val current = expected?.let { metadata(it.fileId) }
        if (expected != null && current == null) {
            throw RemoteChangedException("${expected.name} was removed from Google Drive")
        }
        // For example, a listed version of 5 against a current version of 6 refuses the write
        // before anything is uploaded.
        if (expected != null && current?.version != expected.version) {
            throw RemoteChangedException("${expected.name} changed in Google Drive")
        }
        val metadataJson = JSONObject().apply {
            put("name", name); put("mimeType", mimeType)
            put("appProperties", JSONObject(properties))
            if (parentId != null) put("parents", JSONArray().put(parentId))
        }.toString().encodeToByteArray()
        // A random boundary makes it unlikely that the separator occurs inside the content bytes.
        val boundary = "vault-${UUID.randomUUID()}"
        val body = multipart(boundary, metadataJson, content, mimeType)
        val fields = encode("id,name,mimeType,version,md5Checksum,modifiedTime,parents,capabilities(canEdit),appProperties")
        // Updates PATCH the upload endpoint by file id; creates POST to the files collection.
        val response = if (expected != null) {
            request("PATCH", "$UPLOAD_API/files/${encode(expected.fileId)}?uploadType=multipart&supportsAllDrives=true&fields=$fields",
            body, "multipart/related; boundary=$boundary",
            current?.etag?.let { mapOf("If-Match" to it) } ?: emptyMap())
        } else request("POST", "$UPLOAD_API/files?uploadType=multipart&supportsAllDrives=true&fields=$fields",
            body, "multipart/related; boundary=$boundary")
        return parseRemote(JSONObject(response.body.decodeToString()), response.etag)
            ?: throw SyncProtocolException("Drive returned a file without vault metadata")
    }

    /**
     * Fetches one file's metadata and ETag. A 404 becomes null so that callers can report a
     * removed file. A file without vault appProperties also yields null, and other failures
     * propagate.
     */
    private suspend fun metadata(fileId: String): RemoteObject? {
        val fields = encode("id,name,mimeType,version,md5Checksum,modifiedTime,parents,capabilities(canEdit),appProperties")
        return try {
            val response = request("GET", "$API/files/${encode(fileId)}?supportsAllDrives=true&fields=$fields")
            parseRemote(JSONObject(response.body.decodeToString()), response.etag)
        } catch (error: DriveHttpException) { if (error.statusCode == 404) null else throw error }
    }

    /**
     * Builds a RemoteObject only when appProperties carry the vault marker, a type known to
     * EntityType.fromWireName and a non-blank entityId; otherwise it returns null. deletedType and
     * attachmentKind become null when absent or unknown, blank parent ids are dropped, and canEdit
     * defaults to true.
     */
    private fun parseRemote(item: JSONObject, etag: String? = null): RemoteObject? {
        val properties = item.optJSONObject("appProperties") ?: return null
        if (properties.optString("vault") != VAULT_MARKER) return null
        val type = EntityType.fromWireName(properties.optString("type")) ?: return null
        val entityId = properties.optString("entityId").takeIf { it.isNotBlank() } ?: return null
        val key = RemoteKey(type, entityId, EntityType.fromWireName(properties.optString("deletedType")),
            properties.optString("attachmentKind").takeIf { it.isNotBlank() })
        val parents = buildSet {
            item.optJSONArray("parents")?.let { array ->
                for (index in 0 until array.length()) {
                    array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
        // getString throws JSONException when the id is missing, unlike the optional fields around
        // it.
        return RemoteObject(key, item.getString("id"), item.optString("name"),
            item.optString("mimeType", "application/octet-stream"), item.optLong("version", 0L),
            item.optString("md5Checksum").takeIf { it.isNotBlank() },
            item.optString("modifiedTime").takeIf { it.isNotBlank() }, etag,
            parents, item.optJSONObject("capabilities")?.optBoolean("canEdit", true) ?: true)
    }

    /**
     * Produces the appProperties that parseRemote reads back, so a RemoteKey survives a round trip
     * through Drive. deletedType and attachmentKind are written only when set.
     */
    internal fun keyProperties(key: RemoteKey): Map<String, String> = buildMap {
        put("vault", VAULT_MARKER); put("schema", "1")
        put("type", key.type.wireName); put("entityId", key.entityId)
        key.deletedEntityType?.let { put("deletedType", it.wireName) }
        key.attachmentKind?.let { put("attachmentKind", it) }
    }

    /**
     * The ETag header travels beside the body so that callers can make conditional writes.
     */
    internal data class HttpResponse(val body: ByteArray, val etag: String?)
    /**
     * Raised for failure statuses with no sync exception of their own; metadata reads statusCode
     * to turn 404 into null.
     */
    private class DriveHttpException(val statusCode: Int, message: String) : IOException(message)

    /**
     * Performs one authenticated call with a newly fetched token, a 20 s connect timeout and a 60
     * s read timeout. Status 200–299 returns the body and ETag. Status 401, 403, 409 and 412 map
     * to sync exceptions, and any other failure maps to DriveHttpException carrying Drive's error
     * message. The connection is disconnected in finally on every path.
     */
    internal suspend fun request(
        method: String,
        url: String,
        body: ByteArray? = null,
        contentType: String? = null,
        extraHeaders: Map<String, String> = emptyMap()
    ): HttpResponse {
        val token = tokenProvider()
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method; connection.connectTimeout = 20_000; connection.readTimeout = 60_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            extraHeaders.forEach(connection::setRequestProperty)
            if (body != null) {
                connection.doOutput = true
                if (contentType != null) connection.setRequestProperty("Content-Type", contentType)
                // Fixed-length streaming sends the exact body size up front instead of buffering
                // the body inside the connection.
                connection.setFixedLengthStreamingMode(body.size); connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val success = status in 200..299
            // errorStream can be null, and the stream?.use below turns that into an empty body.
            val stream = if (success) connection.inputStream else connection.errorStream
            // Success bodies may reach 26 MiB, which is 1 MiB above MAX_RECIPE_SOURCE_BYTES; error
            // bodies are capped at 1 MiB.
            val responseLimit = if (success) MAX_RESPONSE_BYTES else MAX_ERROR_BYTES
            // contentLengthLong is -1 when no length is sent, which passes this check; the
            // streaming limit below still applies.
            val declaredLength = connection.contentLengthLong
            if (declaredLength > responseLimit) {
                throw SyncProtocolException(
                    "Google Drive returned a file larger than the 25 MB recipe limit"
                )
            }
            val responseBody = stream?.use { it.readLimitedBytes(responseLimit) } ?: ByteArray(0)
            if (!success) {
                if (status == 401) throw SyncAuthenticationRequiredException()
                if (status == 403) throw SyncPermissionException(errorMessage(responseBody, status))
                if (status == 409 || status == 412) {
                    throw RemoteChangedException(errorMessage(responseBody, status))
                }
                throw DriveHttpException(status, errorMessage(responseBody, status))
            }
            return HttpResponse(responseBody, connection.getHeaderField("ETag"))
        } finally { connection.disconnect() }
    }

    /**
     * Builds a multipart/related body with a JSON metadata part followed by the content part under
     * its own MIME type. Each part opens with the boundary, and the body ends with the boundary
     * followed by two dashes. The extra 512 bytes of capacity cover these headers and delimiters.
     */
    private fun multipart(boundary: String, metadata: ByteArray, content: ByteArray, mimeType: String): ByteArray {
        val crlf = "\r\n"; val output = ByteArrayOutputStream(metadata.size + content.size + 512)
        output.write("--$boundary$crlf".toByteArray(Charsets.UTF_8))
        output.write("Content-Type: application/json; charset=UTF-8$crlf$crlf".toByteArray(Charsets.UTF_8))
        output.write(metadata); output.write("$crlf--$boundary$crlf".toByteArray(Charsets.UTF_8))
        output.write("Content-Type: $mimeType$crlf$crlf".toByteArray(Charsets.UTF_8))
        output.write(content); output.write("$crlf--$boundary--$crlf".toByteArray(Charsets.UTF_8))
        return output.toByteArray()
    }

    /**
     * Reads to the end of the stream and throws SyncProtocolException as soon as the running total
     * passes the limit; a total exactly equal to the limit is accepted.
     */
    private fun InputStream.readLimitedBytes(limit: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read.toLong()
            if (total > limit) {
                throw SyncProtocolException(
                    "Google Drive returned a file larger than the 25 MB recipe limit"
                )
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Returns true for items with no id, for items tagged as vault objects and for the data
     * folders themselves.
     */
    internal fun shouldSkipRecipeTraversal(
        fileId: String,
        isVaultObject: Boolean,
        dataFolderIds: Set<String>
    ): Boolean = fileId.isBlank() || isVaultObject || fileId in dataFolderIds

    /**
     * A legacy object is moved only when a writable data folder exists and the object itself is
     * editable.
     */
    internal fun shouldMigrateLegacyObject(
        dataFolder: DriveDataFolderCandidate?,
        legacy: RemoteObject
    ): Boolean = dataFolder?.canAddChildren == true && legacy.canEdit

    internal fun isRecognizedDataFolder(name: String, mimeType: String, markedAsVaultData: Boolean): Boolean =
        mimeType == FOLDER_MIME_TYPE && (markedAsVaultData || name == DATA_FOLDER_NAME)

    /**
     * Marked folders beat name-only matches and writable folders beat read-only ones. After that,
     * the earliest createdTime string wins, with a null time first, and then the lowest id. For
     * example, a marked read-only folder wins over an unmarked writable one.
     */
    internal fun selectDataFolder(candidates: List<DriveDataFolderCandidate>): DriveDataFolderCandidate? =
        candidates
            .filter { isRecognizedDataFolder(it.name, it.mimeType, it.markedAsVaultData) }
            .sortedWith(
                compareByDescending<DriveDataFolderCandidate> { it.markedAsVaultData }
                    .thenByDescending { it.canAddChildren }
                    .thenBy { it.createdTime }
                    .thenBy { it.id }
            )
            .firstOrNull()

    /**
     * linkedMapOf keeps insertion order; dataFolderCandidate checks the role entry together with
     * the marker.
     */
    internal fun dataFolderProperties(): Map<String, String> = linkedMapOf(
        "vault" to VAULT_MARKER,
        "schema" to "1",
        DATA_FOLDER_ROLE_KEY to DATA_FOLDER_ROLE
    )

    /**
     * Backslashes are escaped before quotes so the backslash added for a quote is not doubled; for
     * example, a'b becomes a\'b.
     */
    internal fun driveQueryLiteral(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * Known MIME types decide the extension; otherwise the name's own extension is used when
     * supported, else "txt". For example, "Soup.PDF" with text/plain gives "pdf", while "Soup"
     * with text/plain gives "txt".
     */
    internal fun sourceExtension(name: String, mimeType: String): String =
        when (mimeType) {
            DOCX_MIME -> "docx"
            PDF_MIME -> "pdf"
            MARKDOWN_MIME -> "md"
            else -> name.substringAfterLast('.', "")
                .lowercase()
                .takeIf { it in SUPPORTED_RECIPE_EXTENSIONS }
                ?: "txt"
        }

    /**
     * The match ignores case, so "Pie.DOCX" stays as it is, while "Pie" becomes "Pie.docx".
     */
    internal fun ensureExtension(name: String, extension: String): String =
        if (name.endsWith(".$extension", ignoreCase = true)) name else "$name.$extension"

    /**
     * Reads error.message from a Drive JSON error body. An empty or non-JSON body, or a blank
     * message, falls back to a generic text holding the status code.
     */
    private fun errorMessage(body: ByteArray, status: Int) = runCatching {
        JSONObject(body.decodeToString()).optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
    }.getOrNull() ?: "Google Drive request failed ($status)"

    companion object {
        private const val VAULT_MARKER = "family-recipe-vault"
        // The API root can point at a local Drive server; the default is Google's.
        const val API_ROOT_PROPERTY = "ixderen.drive.apiRoot"
        /**
         * Read on every access, so a changed system property affects later requests; trailing
         * slashes are trimmed so the paths join cleanly.
         */
        private val API_ROOT get() = System.getProperty(API_ROOT_PROPERTY, "https://www.googleapis.com").trimEnd('/')
        internal val API get() = "$API_ROOT/drive/v3"
        private val UPLOAD_API get() = "$API_ROOT/upload/drive/v3"
        internal const val GOOGLE_DOC_MIME = "application/vnd.google-apps.document"
        internal const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        private const val PDF_MIME = "application/pdf"
        private const val MARKDOWN_MIME = "text/markdown"
        private val SUPPORTED_RECIPE_MIMES = setOf(
            GOOGLE_DOC_MIME, DOCX_MIME, PDF_MIME, "text/plain", MARKDOWN_MIME
        )
        private val SUPPORTED_RECIPE_EXTENSIONS = setOf("docx", "pdf", "txt", "md")
        /**
         * Recipe sources are limited to 25 MiB; the response cap below adds 1 MiB on top of that.
         */
        internal const val MAX_RECIPE_SOURCE_BYTES = 25L * 1024 * 1024
        private const val MAX_RESPONSE_BYTES = MAX_RECIPE_SOURCE_BYTES + 1L * 1024 * 1024
        private const val MAX_ERROR_BYTES = 1L * 1024 * 1024
        private const val MAX_DISCOVERED_ITEMS = 5_000
        private const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        private const val DATA_FOLDER_ROLE = "data-folder"
        private const val DATA_FOLDER_ROLE_KEY = "role"
        internal val SYNCABLE_ENTITY_TYPES = setOf(
            EntityType.RECIPE,
            EntityType.MEAL,
            EntityType.SHOPPING
        )
        /**
         * Tombstones also embed the deleted type, or "unknown" when it is null; other keys use
         * their own wire name followed by the cleaned id.
         */
        internal fun objectName(key: RemoteKey): String = when (key.type) {
            EntityType.TOMBSTONE -> "tombstone__${key.deletedEntityType?.wireName ?: "unknown"}__${safeId(key.entityId)}.json"
            else -> "${key.type.wireName}__${safeId(key.entityId)}.json"
        }

        /**
         * Each character other than a letter, digit, dot, underscore or dash becomes an
         * underscore, and at most 120 characters are kept; for example, "a b/c" becomes "a_b_c".
         */
        internal fun safeId(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)

        /**
         * Either test is enough, so a supported extension admits a file whose MIME type is
         * unknown.
         */
        internal fun isSupportedRecipeSource(name: String, mimeType: String): Boolean =
            mimeType in SUPPORTED_RECIPE_MIMES ||
                name.substringAfterLast('.', "").lowercase() in SUPPORTED_RECIPE_EXTENSIONS

        /**
         * check throws IllegalStateException when the selected id is not a folder.
         */
        internal fun requireFolderMimeType(mimeType: String) {
            check(mimeType == FOLDER_MIME_TYPE) {
                "Selected Drive item is not a folder"
            }
        }

        internal fun driveSourceUri(fileId: String): String =
            "https://drive.google.com/open?id=$fileId"

        const val DATA_FOLDER_NAME: String = "Family Recipe Vault Data"

        /**
         * Used by both the vault-object and data-folder listings, so paging runs in name order.
         */
        const val VAULT_LIST_ORDER_BY = "name"

        // Folders first, then files, each by name.
        const val RECIPE_LIST_ORDER_BY = "folder,name"

        internal fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }
}
