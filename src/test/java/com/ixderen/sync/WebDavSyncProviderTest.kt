/*
 * Checks WebDavSyncProvider against a real server: refused credentials, ETag-guarded upserts,
 * recipe documents listed apart from the vault's own objects, and an attachment upload that failed
 * being retried by a later sync. Each test gets its own folder through createFolder and
 * removeFolder. send asserts a 2xx status, so a failed setup step fails the test at once.
 */
package com.ixderen.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixderen.data.VaultDatabase
import com.ixderen.data.VaultRepository
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceDocument
import com.ixderen.domain.SourceType
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Against the WebDAV server that .ci/webdav.sh starts (user family / vault-test); its address comes
 * from the system property ixderen.webdav.url or WEBDAV_URL. Each test works in a folder of its own
 * in the share, removed afterwards, so the share stays fit for the app.
 */
@RunWith(RobolectricTestRunner::class)
class WebDavSyncProviderTest {
    /**
     * The random folder is appended after normalizing, so the provider's base is the per-test
     * folder.
     */
    private val url = WebDavSyncProvider.normalizeWebDavBaseUrl(
        System.getProperty("ixderen.webdav.url") ?: System.getenv("WEBDAV_URL") ?: "http://127.0.0.1:8089/",
    ) + "/test-${UUID.randomUUID()}"
    private val provider = WebDavSyncProvider(url, "family", "vault-test")

    @Before
    fun createFolder() = send("MKCOL", "$url/", ByteArray(0))

    @After
    fun removeFolder() = send("DELETE", "$url/", ByteArray(0))

    @Test
    fun wrongPasswordIsRefused() {
        assertThrows(SyncAuthenticationRequiredException::class.java) {
            // connectionSummary must turn the server's refusal into
            // SyncAuthenticationRequiredException, not return a summary.
            runBlocking { WebDavSyncProvider(url, "family", "wrong").connectionSummary(false) }
        }
    }

    @Test
    fun objectsRoundTripAndAStaleETagIsRefused() = runBlocking {
        val key = RemoteKey(EntityType.MEAL, UUID.randomUUID().toString())
        // created and listed both describe version 1. Upserting v2 with listed as the expected
        // object succeeds, which makes created stale, so the v3 upsert with created must be
        // refused and v2 must remain.
        val created = provider.upsert(key, """{"v":1}""".toByteArray(), "application/json")
        val listed = provider.listObjects().single { it.key == key }
        assertEquals("""{"v":1}""", provider.download(listed).decodeToString())
        provider.upsert(key, """{"v":2}""".toByteArray(), "application/json", listed)
        assertThrows(RemoteChangedException::class.java) {
            runBlocking { provider.upsert(key, """{"v":3}""".toByteArray(), "application/json", created) }
        }
        assertEquals("""{"v":2}""", provider.download(listed).decodeToString())
    }

    @Test
    fun recipeDocumentsAreFoundInSubfoldersApartFromTheVaultData() = runBlocking {
        val folder = "$url/Family%20soups"
        val document = "Oma's stew".toByteArray()
        send("MKCOL", "$folder/", ByteArray(0))
        send("PUT", "$folder/Stew.docx", document)
        val recipeId = UUID.randomUUID().toString()
        // The same bytes are stored again as a vault attachment, so the listing must tell a
        // hand-placed document from the provider's own objects.
        provider.uploadAttachment(EntityType.RECIPE, recipeId, "source", "Stew.docx", document, "application/octet-stream")

        val sources = provider.listRecipeSources()
        // The fileId is the full URL with the folder name still percent-encoded.
        val stew = sources.single { it.fileId == "$folder/Stew.docx" }
        assertArrayEquals(document, provider.downloadRecipeSource(stew).bytes)
        assertTrue(sources.none { it.name.startsWith("attachment__") })
        assertTrue(provider.listObjects().any { it.key == RemoteKey(EntityType.ATTACHMENT, recipeId, EntityType.RECIPE, "source") })
    }

    @Test
    fun aCoverWhoseUploadFailedIsSentByTheNextSync() = runBlocking {
        val cover = File.createTempFile("cover", ".webp").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val stew = Recipe(
            title = "Oma's stew", baseServings = Rational(4), ingredients = emptyList(), instructions = emptyList(),
            coverImagePath = cover.path, source = SourceDocument(SourceType.PASTED_TEXT, "Pasted recipe", "stew-hash", rawText = "Oma's stew"),
        )
        // A throwaway in-memory database; both engines below share it, so whatever the failed run
        // left pending carries over to the second run.
        val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), VaultDatabase::class.java).build()
        VaultRepository(database.dao()).saveRecipe(stew)
        // Delegates every call to the real provider except uploadAttachment, which always throws.
        // The first synchronize therefore fails on the cover, and the second, with the real
        // provider, must still send it.
        val offline = object : SyncProvider by provider {
            override suspend fun uploadAttachment(
                ownerType: EntityType, ownerId: String, attachmentKind: String, displayName: String,
                content: ByteArray, mimeType: String, expected: RemoteObject?,
            ): RemoteObject? = throw IOException("offline")
        }
        assertThrows(IOException::class.java) { runBlocking { VaultSyncEngine(database.dao(), offline).synchronize() } }
        VaultSyncEngine(database.dao(), provider).synchronize()
        database.close()
        assertTrue(provider.listObjects().any { it.key == RemoteKey(EntityType.ATTACHMENT, stew.id, EntityType.RECIPE, "cover") })
    }

    private fun send(method: String, target: String, body: ByteArray) {
        val auth = Base64.getEncoder().encodeToString("family:vault-test".toByteArray())
        val request = HttpRequest.newBuilder(URI(target)).header("Authorization", "Basic $auth")
            .method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build()
        val status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        // The message names the method, target and status, so a failing setup request is easy to
        // spot.
        assertTrue("$method $target: $status", status in 200..299)
    }
}
