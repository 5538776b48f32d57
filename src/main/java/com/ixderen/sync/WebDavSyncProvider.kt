package com.ixderen.sync

import com.ixderen.sync.GoogleDriveRestProvider.Companion.DATA_FOLDER_NAME
import com.ixderen.sync.GoogleDriveRestProvider.Companion.encode
import com.ixderen.sync.GoogleDriveRestProvider.Companion.isSupportedRecipeSource
import com.ixderen.sync.GoogleDriveRestProvider.Companion.objectName
import com.ixderen.sync.GoogleDriveRestProvider.Companion.safeId
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Sync with an Unraid server's WebDAV share. As with Google Drive, the vault's objects live in the
 * "Family Recipe Vault Data" folder of the share, named by objectName; WebDAV keeps no properties
 * beside a file, so the RemoteKey is read back from the name. The rest of the share is walked for
 * recipe documents. The file id of an object or document is its URL.
 */
class WebDavSyncProvider(
    private val webDavBaseUrl: String,
    private val username: String,
    private val password: String,
) : SyncProvider {
    private val dataFolderUrl = "${webDavBaseUrl.trimEnd('/')}/${encode(DATA_FOLDER_NAME).replace("+", "%20")}/"
    private var dataFolderWritable: Boolean? = null

    /**
     * Reads the share once, so a wrong address or password fails here; the recipe documents are
     * counted only when asked.
     */
    suspend fun connectionSummary(countRecipeSources: Boolean): WebDavConnectionSummary = withContext(Dispatchers.IO) {
        propfind(webDavBaseUrl, depth = 0)
        WebDavConnectionSummary(URI(webDavBaseUrl).host, if (countRecipeSources) listRecipeSources().size else 0)
    }

    override suspend fun capabilities(): SyncCapabilities = withContext(Dispatchers.IO) {
        val writable = ensureDataFolder()
        SyncCapabilities(true, writable, writable)
    }

    override suspend fun listObjects(): List<RemoteObject> = withContext(Dispatchers.IO) {
        // No data folder yet means no objects.
        propfind(dataFolderUrl, depth = 1, missingIsEmpty = true)
            .mapNotNull { it.toRemoteObject() }
            .sortedWith(compareBy<RemoteObject> { it.key.type.ordinal }.thenBy { it.key.entityId }.thenBy { it.fileId })
    }

    override suspend fun download(remote: RemoteObject): ByteArray = withContext(Dispatchers.IO) {
        request("GET", remote.fileId).body
    }

    override suspend fun upsert(
        key: RemoteKey,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject?,
    ): RemoteObject = withContext(Dispatchers.IO) { put(objectName(key), content, mimeType, expected) }

    override suspend fun uploadAttachment(
        ownerType: EntityType,
        ownerId: String,
        attachmentKind: String,
        displayName: String,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject?,
    ): RemoteObject = withContext(Dispatchers.IO) {
        // The Drive name with a path-safe display name, so remoteKey can read the owner back.
        put("attachment__${ownerType.wireName}__${safeId(ownerId)}__${safeId(attachmentKind)}__${safeId(displayName)}", content, mimeType, expected)
    }

    override suspend fun listRecipeSources(): List<RemoteRecipeSource> = withContext(Dispatchers.IO) {
        val discovered = mutableListOf<RemoteRecipeSource>()
        val pendingFolders = ArrayDeque(listOf(webDavBaseUrl))
        while (pendingFolders.isNotEmpty()) {
            val folder = pendingFolders.removeFirst()
            for (entry in propfind(folder, depth = 1)) {
                // The data folder holds sync state, not recipes; hidden files (such as the "._" copies
                // a Mac leaves on a share) are no documents.
                if (entry.name == DATA_FOLDER_NAME || entry.name.startsWith(".")) continue
                if (entry.isFolder) pendingFolders += entry.url
                // The extension alone decides, as the share's content types vary from server to server.
                else if (isSupportedRecipeSource(entry.name, "")) discovered += RemoteRecipeSource(
                    entry.url, entry.name, entry.contentType ?: "application/octet-stream",
                    entry.version, entry.checksum, entry.modifiedTime, entry.size,
                )
            }
        }
        discovered.sortedWith(compareBy<RemoteRecipeSource> { it.name.lowercase() }.thenBy { it.fileId })
    }

    override suspend fun downloadRecipeSource(source: RemoteRecipeSource): RecipeSourcePayload = withContext(Dispatchers.IO) {
        RecipeSourcePayload(request("GET", source.fileId).body, source.name, source.mimeType)
    }

    override fun sourceUri(source: RemoteRecipeSource): String = source.fileId

    /**
     * Optimistic concurrency: a known object is written only while the server still holds the ETag
     * it was listed with, a new one only while none exists; otherwise the server answers 412.
     */
    private fun put(name: String, content: ByteArray, mimeType: String, expected: RemoteObject?): RemoteObject {
        if (expected == null && !ensureDataFolder()) {
            throw SyncPermissionException("$DATA_FOLDER_NAME is missing and this account cannot create it.")
        }
        val url = expected?.fileId ?: "$dataFolderUrl$name"
        val condition = if (expected == null) "If-None-Match" to "*" else expected.etag?.let { "If-Match" to it }
        request("PUT", url, content, listOfNotNull("Content-Type" to mimeType, condition).toMap())
        return propfind(url, depth = 0).firstOrNull()?.toRemoteObject()
            ?: throw SyncProtocolException("The Unraid server did not list $name after the upload")
    }

    /**
     * MKCOL answers 405 when the folder is already there and 403 when this account may not create
     * it; the answer is kept for this instance.
     */
    private fun ensureDataFolder(): Boolean = dataFolderWritable
        ?: (request("MKCOL", dataFolderUrl, allowed = setOf(403, 405)).status != 403).also { dataFolderWritable = it }

    private fun DavEntry.toRemoteObject(): RemoteObject? {
        val key = if (isFolder) null else remoteKey(name)
        return key?.let { RemoteObject(it, url, name, contentType ?: "application/octet-stream", version, checksum, modifiedTime, etag) }
    }

    /**
     * The inverse of objectName and of the attachment name; other files give null.
     */
    private fun remoteKey(name: String): RemoteKey? {
        val parts = name.split("__", limit = 5)
        val type = EntityType.fromWireName(parts[0]) ?: return null
        val json = name.endsWith(".json")
        return when {
            type == EntityType.ATTACHMENT && parts.size == 5 ->
                RemoteKey(type, parts[2], EntityType.fromWireName(parts[1]) ?: return null, parts[3])
            type == EntityType.TOMBSTONE && parts.size == 3 && json ->
                RemoteKey(type, parts[2].removeSuffix(".json"), EntityType.fromWireName(parts[1]))
            type != EntityType.ATTACHMENT && type != EntityType.TOMBSTONE && parts.size == 2 && json ->
                RemoteKey(type, parts[1].removeSuffix(".json"))
            else -> null
        }
    }

    private class DavEntry(val url: String, val name: String, val isFolder: Boolean, val etag: String?,
        lastModified: String?, val size: Long?, val contentType: String?) {
        private val modified = lastModified?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull() }
        val modifiedTime = modified?.toString()
        val version = modified?.toEpochMilli() ?: 0L
        // The ETag without its quotes and weak mark, as the revision's checksum; its base64 "/" and
        // "+" are swapped for file-name-safe characters, since attachment copies are named after it.
        val checksum = etag?.removePrefix("W/")?.trim('"')?.replace('/', '_')?.replace('+', '-')
    }

    /**
     * The members of a folder (depth 1, the folder itself left out) or the entry itself (depth 0).
     */
    private fun propfind(url: String, depth: Int, missingIsEmpty: Boolean = false): List<DavEntry> {
        val response = request("PROPFIND", url, PROPFIND_BODY, mapOf("Depth" to "$depth", "Content-Type" to "application/xml; charset=utf-8"),
            if (missingIsEmpty) setOf(404) else emptySet())
        if (response.status == 404) return emptyList()
        val selfPath = URI(url).path.trimEnd('/')
        val entries = mutableListOf<DavEntry>()
        try {
            val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
            parser.setInput(response.body.inputStream(), null)
            var fields = mutableMapOf<String, String>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.namespace != "DAV:") continue
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "response" -> fields = mutableMapOf()
                    "collection" -> fields["collection"] = ""
                    "href", "getetag", "getlastmodified", "getcontentlength", "getcontenttype" ->
                        fields[parser.name] = parser.nextText().trim()
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "response") {
                    // Only the path of the href is used, as a server behind a proxy may name another host.
                    val path = URI(fields["href"] ?: continue).rawPath
                    val decoded = URI(path).path.trimEnd('/')
                    if (depth > 0 && decoded == selfPath) continue
                    entries += DavEntry(URI(url).resolve(path).toString(), decoded.substringAfterLast('/'), "collection" in fields,
                        fields["getetag"]?.ifBlank { null }, fields["getlastmodified"], fields["getcontentlength"]?.toLongOrNull(),
                        fields["getcontenttype"]?.substringBefore(';')?.trim()?.ifBlank { null })
                }
            }
        } catch (error: Exception) {
            throw SyncProtocolException("The Unraid server sent a folder listing that could not be read", error)
        }
        return entries
    }

    private class HttpResponse(val status: Int, val body: ByteArray)

    /**
     * One HTTP/1.0 exchange on its own socket: HttpURLConnection refuses WebDAV's PROPFIND and MKCOL,
     * and HTTP/1.0 keeps the answer unchunked, ending when the server closes the connection.
     * 401 and 403 become the sign-in and permission failures, 409 and 412 a remote change, and every
     * other status outside 2xx and allowed a protocol failure.
     */
    private fun request(
        method: String,
        url: String,
        body: ByteArray = ByteArray(0),
        headers: Map<String, String> = emptyMap(),
        allowed: Set<Int> = emptySet(),
    ): HttpResponse {
        val uri = URI(url)
        val https = uri.scheme.equals("https", ignoreCase = true)
        val port = if (uri.port > 0) uri.port else if (https) 443 else 80
        val plain = Socket().apply { connect(InetSocketAddress(uri.host, port), 20_000); soTimeout = 60_000 }
        val socket = if (!https) plain else (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, port, true)
            .let { it as SSLSocket }.apply { sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } }
        val raw = socket.use {
            val credentials = Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
            val head = buildString {
                append("$method ${uri.rawPath.ifEmpty { "/" }} HTTP/1.0\r\nHost: ${uri.rawAuthority.substringAfter('@')}\r\n")
                append("Authorization: Basic $credentials\r\nConnection: close\r\nContent-Length: ${body.size}\r\n")
                headers.forEach { (name, value) -> append("$name: $value\r\n") }
                append("\r\n")
            }
            it.getOutputStream().apply { write(head.toByteArray(Charsets.UTF_8)); write(body); flush() }
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            val input = it.getInputStream()
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                if (output.size() > MAX_RESPONSE_BYTES) throw SyncProtocolException("The Unraid server sent a file larger than the 25 MB recipe limit")
            }
            output.toByteArray()
        }
        val headerEnd = (0..raw.size - 4).firstOrNull { i -> raw[i] == CR && raw[i + 1] == LF && raw[i + 2] == CR && raw[i + 3] == LF }
            ?: throw SyncProtocolException("The Unraid server sent no valid HTTP answer")
        val status = String(raw, 0, headerEnd, Charsets.ISO_8859_1).substringBefore("\r\n").split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw SyncProtocolException("The Unraid server sent no valid HTTP answer")
        if (status !in 200..299 && status !in allowed) when (status) {
            401 -> throw SyncAuthenticationRequiredException("The Unraid server did not accept the username or password")
            403 -> throw SyncPermissionException("The Unraid server refused $method on ${uri.path}")
            409, 412 -> throw RemoteChangedException("${uri.path.substringAfterLast('/')} changed on the Unraid server")
            else -> throw SyncProtocolException("Unraid server request failed ($status: $method ${uri.path})")
        }
        return HttpResponse(status, raw.copyOfRange(headerEnd + 4, raw.size))
    }

    companion object {
        private const val MAX_RESPONSE_BYTES = 26L * 1024 * 1024
        private const val CR = '\r'.code.toByte()
        private const val LF = '\n'.code.toByte()
        private val PROPFIND_BODY = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop><resourcetype/>" +
            "<getetag/><getlastmodified/><getcontentlength/><getcontenttype/></prop></propfind>").toByteArray(Charsets.UTF_8)

        /**
         * Trims the address and drops trailing slashes; only http and https addresses with a host
         * are accepted.
         */
        fun normalizeWebDavBaseUrl(value: String): String {
            val trimmed = value.trim().trimEnd('/')
            val uri = runCatching { URI(trimmed) }.getOrNull()
            require(uri != null && uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()) {
                "Enter the Unraid server address, for example http://tower.local/recipes"
            }
            return trimmed
        }
    }
}
