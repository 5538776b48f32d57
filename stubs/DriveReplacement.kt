// Stands in for the Google Drive REST API v3 (https://www.googleapis.com/drive/v3 and /upload/drive/v3),
// for the calls GoogleDriveRestProvider and downloadRecipeSource make: files.list with the provider's
// q queries, orderBy, paging and fields; files.get (metadata, alt=media) and files.export of a Google Doc
// as .docx; files.create (folders as JSON, files as multipart); files.update (multipart, or metadata with
// addParents/removeParents) with If-Match checked (412 on a stale ETag). Every request needs the bearer
// token TOKEN, or it gets 401. Files and folders live in memory, seeded from a local folder: the folder
// becomes one Drive folder (id ROOT_FOLDER_ID), each file in it a Drive file and each subfolder a
// subfolder. A file named "<name>.gdoc.docx" becomes the Google Doc "<name>", exported as those bytes.
// By hand: java -cp <test classes, kotlin-stdlib, kotlinx-serialization-json/core> com.ixderen.stubs.DriveReplacementKt <folder> [port]
package com.ixderen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DriveReplacement(seedFolder: File, port: Int = 0) : Closeable {
    class DriveFile(
        val id: String,
        var name: String,
        var mimeType: String,
        var parents: List<String>,
        var appProperties: Map<String, String>,
        var content: ByteArray?,
        val createdTime: String = now(),
        var modifiedTime: String = createdTime,
        var version: Long = 1,
        var trashed: Boolean = false,
    ) {
        val etag get() = "\"$id-$version\""
        private val binary get() = content != null && !mimeType.startsWith(GOOGLE_APPS)

        fun json(): JsonObject = buildJsonObject {
            put("kind", "drive#file"); put("id", id); put("name", name); put("mimeType", mimeType)
            put("parents", JsonArray(parents.map(::JsonPrimitive)))
            put("trashed", trashed)
            put("appProperties", JsonObject(appProperties.mapValues { JsonPrimitive(it.value) }))
            put("version", version.toString()); put("createdTime", createdTime); put("modifiedTime", modifiedTime)
            if (binary) { put("md5Checksum", md5(content!!)); put("size", content!!.size.toString()) }
            put("capabilities", buildJsonObject {
                put("canEdit", true); put("canDownload", mimeType != FOLDER)
                put("canAddChildren", mimeType == FOLDER); put("canListChildren", mimeType == FOLDER)
            })
        }

        fun changed(newContent: ByteArray? = content) {
            content = newContent; version++; modifiedTime = now()
        }
    }

    private class DriveError(val status: Int, message: String) : Exception(message)

    private val files = LinkedHashMap<String, DriveFile>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Called before each request is answered, e.g. to change a file as another phone would. */
    @Volatile var onRequest: ((method: String, path: String) -> Unit)? = null

    val apiRoot: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        add(DriveFile(ROOT_FOLDER_ID, seedFolder.name, FOLDER, emptyList(), emptyMap(), null))
        seed(seedFolder, ROOT_FOLDER_ID)
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
    }

    fun start(): DriveReplacement = apply { server.start() }

    override fun close() = server.stop(0)

    fun files(): List<DriveFile> = synchronized(files) { files.values.toList() }

    /** A change made by someone else: new content, a new version and a new ETag. */
    fun update(fileId: String, content: ByteArray) = synchronized(files) { files.getValue(fileId).changed(content) }

    private fun add(file: DriveFile) = file.also { files[it.id] = it }

    private fun seed(folder: File, parentId: String) {
        for (child in folder.listFiles().orEmpty().sortedBy { it.name }) {
            if (child.isDirectory) {
                seed(child, add(DriveFile(newId(), child.name, FOLDER, listOf(parentId), emptyMap(), null)).id)
            } else if (child.name.endsWith(GOOGLE_DOC_SUFFIX)) {
                add(DriveFile(newId(), child.name.removeSuffix(GOOGLE_DOC_SUFFIX), GOOGLE_DOC, listOf(parentId), emptyMap(), child.readBytes()))
            } else {
                add(DriveFile(newId(), child.name, mimeOf(child.name), listOf(parentId), emptyMap(), child.readBytes()))
            }
        }
    }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        try {
            onRequest?.invoke(method, path)
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $TOKEN") {
                throw DriveError(401, "Request is missing required authentication credential.")
            }
            val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val upload = path.startsWith("/upload/drive/v3/files")
            val rest = path.removePrefix("/upload").removePrefix("/drive/v3/files").split('/').filter { it.isNotEmpty() }
            val body = exchange.requestBody.readBytes()
            synchronized(files) {
                // Only these routes exist. Drive's files.delete, files.copy and its other methods
                // all get 404 here.
                when {
                    method == "GET" && rest.isEmpty() -> send(exchange, 200, list(params))
                    method == "GET" && rest.size == 2 && rest[1] == "export" -> export(exchange, file(rest[0]), params)
                    method == "GET" && rest.size == 1 && params["alt"] == "media" -> media(exchange, file(rest[0]))
                    method == "GET" && rest.size == 1 -> sendFile(exchange, 200, file(rest[0]), params["fields"])
                    method == "POST" && rest.isEmpty() -> sendFile(exchange, 200, create(exchange, body, upload), params["fields"])
                    method == "PATCH" && rest.size == 1 -> sendFile(exchange, 200, update(exchange, file(rest[0]), body, upload, params), params["fields"])
                    else -> throw DriveError(404, "Not Found")
                }
            }
        } catch (error: DriveError) {
            val reply = buildJsonObject { put("error", buildJsonObject { put("code", error.status); put("message", error.message) }) }
            send(exchange, error.status, reply)
        }
    }

    private fun file(id: String) = files[id] ?: throw DriveError(404, "File not found: $id.")

    private fun list(params: Map<String, String>): JsonObject {
        val matches = query(params["q"].orEmpty())
        // Only "folder" and "name" are accepted, both ascending. Drive also takes keys such as
        // createdTime or modifiedTime and a desc modifier, which get 400 here.
        val order = params["orderBy"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .fold(compareBy<DriveFile> { 0 }) { comparator, key ->
                when (key) {
                    "folder" -> comparator.thenBy { it.mimeType != FOLDER }
                    "name" -> comparator.thenBy { it.name.lowercase() }
                    else -> throw DriveError(400, "Invalid Value: orderBy $key")
                }
            }
        val all = files.values.filter(matches).sortedWith(order)
        // The page token is the plain start offset, whereas Drive's tokens are opaque strings. A
        // token that is not a number restarts at the first item.
        val start = params["pageToken"]?.toIntOrNull() ?: 0
        val end = minOf(all.size, start + (params["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000))
        val page = buildJsonObject {
            put("kind", "drive#fileList")
            if (end < all.size) put("nextPageToken", end.toString())
            put("files", JsonArray(all.subList(start, end).map { it.json() }))
        }
        return page.select(mask(params["fields"] ?: "kind,nextPageToken,files(kind,id,name,mimeType)"))
    }

    /** The q terms the provider sends, joined by "and". */
    private fun query(q: String): (DriveFile) -> Boolean {
        val literal = """'((?:[^'\\]|\\.)*)'"""
        // Only these four term forms, joined by "and", are understood. Drive's or, not,
        // parentheses, contains and other fields are answered with 400 here.
        val term = Regex("""$literal in parents|trashed = (true|false)|mimeType = $literal|appProperties has \{ key=$literal and value=$literal \}""")
        fun text(value: String) = value.replace(Regex("""\\(.)"""), "$1")
        val checks = mutableListOf<(DriveFile) -> Boolean>()
        var rest = q.trim()
        while (rest.isNotEmpty()) {
            val match = term.matchAt(rest, 0) ?: throw DriveError(400, "Invalid Value: q $rest")
            val g = match.groupValues
            checks.add(when {
                match.groups[1] != null -> { file: DriveFile -> text(g[1]) in file.parents }
                match.groups[2] != null -> { file: DriveFile -> file.trashed == g[2].toBoolean() }
                match.groups[3] != null -> { file: DriveFile -> file.mimeType == text(g[3]) }
                else -> { file: DriveFile -> file.appProperties[text(g[4])] == text(g[5]) }
            })
            rest = rest.substring(match.range.last + 1).trim()
            if (rest.isNotEmpty()) {
                if (!rest.startsWith("and ")) throw DriveError(400, "Invalid Value: q $rest")
                rest = rest.removePrefix("and ").trim()
            }
        }
        return { file -> checks.all { it(file) } }
    }

    private fun media(exchange: HttpExchange, file: DriveFile) {
        if (file.mimeType.startsWith(GOOGLE_APPS) || file.content == null) {
            throw DriveError(403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.")
        }
        sendBytes(exchange, 200, file.content!!, file.mimeType)
    }

    private fun export(exchange: HttpExchange, file: DriveFile, params: Map<String, String>) {
        if (file.mimeType != GOOGLE_DOC) throw DriveError(403, "Export only supports Docs Editors files.")
        // Only .docx export is offered; Drive also exports Docs as PDF, plain text and other
        // types, which give 400 here.
        if (params["mimeType"] != DOCX) throw DriveError(400, "The requested conversion is not supported.")
        sendBytes(exchange, 200, file.content ?: ByteArray(0), DOCX)
    }

    private fun create(exchange: HttpExchange, body: ByteArray, upload: Boolean): DriveFile {
        val (metadata, media) = requestParts(exchange, body, upload)
        // With no parents the file stays parentless, so no "in parents" query finds it; Drive
        // would place it in the user's My Drive root.
        val parents = metadata["parents"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        parents.forEach { if (file(it).mimeType != FOLDER) throw DriveError(400, "The parent is not a folder: $it") }
        return add(DriveFile(
            id = newId(),
            name = metadata.string("name") ?: "Untitled",
            mimeType = metadata.string("mimeType") ?: media?.first ?: "application/octet-stream",
            parents = parents,
            appProperties = metadata["appProperties"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty(),
            content = media?.second,
        ))
    }

    private fun update(exchange: HttpExchange, file: DriveFile, body: ByteArray, upload: Boolean, params: Map<String, String>): DriveFile {
        val ifMatch = exchange.requestHeaders.getFirst("If-Match")
        if (ifMatch != null && ifMatch != "*" && ifMatch != file.etag) throw DriveError(412, "Precondition Failed")
        val (metadata, media) = requestParts(exchange, body, upload)
        if ("parents" in metadata) {
            throw DriveError(403, "The parents field is not directly writable in update requests. Use the addParents and removeParents parameters instead.")
        }
        // Only name, mimeType, appProperties and the parent parameters are applied. Other writable
        // metadata such as trashed is ignored, so nothing can trash a file here, unlike on Drive.
        metadata.string("name")?.let { file.name = it }
        metadata.string("mimeType")?.let { file.mimeType = it }
        metadata["appProperties"]?.jsonObject?.let { changes ->
            file.appProperties = (file.appProperties + changes.mapValues { it.value.jsonPrimitive.contentOrNull })
                .filterValues { it != null }.mapValues { it.value!! }
        }
        val added = params["addParents"].orEmpty().split(',').filter { it.isNotEmpty() }
        added.forEach { if (file(it).mimeType != FOLDER) throw DriveError(400, "The parent is not a folder: $it") }
        val removed = params["removeParents"].orEmpty().split(',').toSet()
        file.parents = (file.parents.filterNot { it in removed } + added).distinct()
        file.changed(media?.second ?: file.content)
        return file
    }

    /** The JSON metadata, and for uploads the media part's type and bytes. */
    private fun requestParts(exchange: HttpExchange, body: ByteArray, upload: Boolean): Pair<JsonObject, Pair<String, ByteArray>?> {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!upload) return json(body) to null
        // Drive's uploadType=media and resumable uploads get 400 here. The uploadType parameter is
        // never read, only the Content-Type.
        if (!contentType.startsWith("multipart/related")) throw DriveError(400, "Only uploadType=multipart is supported")
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        // ISO-8859-1 keeps every byte as one character, so the media part comes back unchanged.
        val parts = String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }
            .map { part ->
                val type = part.substringBefore("\r\n\r\n").lines()
                    .firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }?.substringAfter(':')?.trim().orEmpty()
                type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        if (parts.size != 2 || boundary.isEmpty()) throw DriveError(400, "Malformed multipart body")
        return json(parts[0].second) to parts[1]
    }

    private fun json(bytes: ByteArray): JsonObject =
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }
            .getOrElse { throw DriveError(400, "Invalid JSON payload received.") }

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun sendFile(exchange: HttpExchange, status: Int, file: DriveFile, fields: String?) {
        exchange.responseHeaders.set("ETag", file.etag)
        send(exchange, status, file.json().select(mask(fields ?: "kind,id,name,mimeType")))
    }

    private fun send(exchange: HttpExchange, status: Int, json: JsonObject) =
        sendBytes(exchange, status, json.toString().encodeToByteArray(), "application/json; charset=UTF-8")

    private fun sendBytes(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A fields mask such as "nextPageToken,files(id,capabilities(canEdit))" as a tree; null marks a leaf. */
    private fun mask(fields: String): Map<String, Any?> {
        var at = 0
        fun level(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            while (at < fields.length && fields[at] != ')') {
                val start = at
                while (at < fields.length && fields[at] !in ",()") at++
                val name = fields.substring(start, at).trim()
                if (at < fields.length && fields[at] == '(') { at++; out[name] = level(); at++ } else out[name] = null
                if (at < fields.length && fields[at] == ',') at++
            }
            return out
        }
        return level()
    }

    private fun JsonElement.select(mask: Map<String, Any?>): JsonElement = when (this) {
        is JsonObject -> JsonObject(mask.mapNotNull { (key, sub) ->
            val value = this[key] ?: return@mapNotNull null
            @Suppress("UNCHECKED_CAST")
            key to if (sub == null) value else value.select(sub as Map<String, Any?>)
        }.toMap())
        is JsonArray -> JsonArray(map { it.select(mask) })
        else -> this
    }

    private fun JsonObject.select(mask: Map<String, Any?>): JsonObject = (this as JsonElement).select(mask) as JsonObject

    companion object {
        /** The bearer token the replacement accepts; the sign-in stand-in hands out the same. */
        val TOKEN: String get() = System.getProperty("ixderen.drive.token", "stand-in-drive-token")
        const val ROOT_FOLDER_ID = "recipes-folder"
        const val GOOGLE_DOC_SUFFIX = ".gdoc.docx"
        const val FOLDER = "application/vnd.google-apps.folder"
        const val GOOGLE_DOC = "application/vnd.google-apps.document"
        private const val GOOGLE_APPS = "application/vnd.google-apps."
        private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        private fun now() = TIME.format(Instant.now())
        private fun newId() = UUID.randomUUID().toString().replace("-", "")
        private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        private fun mimeOf(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
            "docx" -> DOCX
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            "md" -> "text/markdown"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }
}

/** Serves the given folder until stopped: args are the seed folder and the port (8090 if none). */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: error("Usage: DriveReplacementKt <seed folder> [port]"))
    val drive = DriveReplacement(folder, args.getOrNull(1)?.toInt() ?: 8090).start()
    println("Drive replacement at ${drive.apiRoot}: folder \"${folder.name}\" (id ${DriveReplacement.ROOT_FOLDER_ID}), ${drive.files().size - 1} items")
    println("Bearer token: ${DriveReplacement.TOKEN}; point the app at it with -Dixderen.drive.apiRoot=${drive.apiRoot}")
}
