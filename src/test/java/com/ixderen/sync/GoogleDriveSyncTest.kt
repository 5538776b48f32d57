/*
 * Runs a local Drive API server seeded from a temporary folder and points GoogleDriveRestProvider
 * at it through a system property. Connecting goes through authorizeAndConnect, and a test
 * approves each consent screen that the app starts. Sync runs as the unique "vault-sync-now" work
 * on a synchronous WorkManager, which awaitSync releases and watches. The tests check the uploaded
 * files' parents, app properties and contents, the recipes imported from the folder, and downloads
 * on a wiped phone. They also cover a picker that returns no folder and a server-side change that
 * races this phone's update.
 */
package com.ixderen.sync

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixderen.MainActivity
import com.ixderen.data.VaultDatabase
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceDocument
import com.ixderen.domain.SourceType
import com.ixderen.stubs.DriveReplacement
import com.ixderen.stubs.GoogleConsentScreen
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Job 13 from the app's start against the Drive replacement and the sign-in stand-in (stubs/):
 * connecting (the picker's and the library-access consents, the saved connection) and syncs
 * through SyncWorker. The folder holds a Word recipe and a Google Doc recipe, each with a picture.
 */
@RunWith(AndroidJUnit4::class)
class GoogleDriveSyncTest {
    /**
     * The seed folder is deleted after each test.
     */
    @get:Rule
    val folders = TemporaryFolder()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Started fresh in each setup from the seeded folder.
     */
    private lateinit var drive: DriveReplacement
    private val app by lazy { compose.activity.appContainer }
    /**
     * These exact bytes are written as each document's image, so covers and attachments are
     * compared byte for byte against them.
     */
    private val png = "\u0089PNG cover".toByteArray(Charsets.ISO_8859_1)
    /**
     * Saved locally before connecting, so the first sync must upload it.
     */
    private val soup = Recipe(
        title = "Tomato soup",
        baseServings = Rational(4),
        ingredients = emptyList(),
        instructions = emptyList(),
        source = SourceDocument(SourceType.PASTED_TEXT, "Pasted recipe", "soup-hash", rawText = "Tomato soup"),
    )

    @Before
    fun startDrive() {
        val seed = folders.newFolder("Family Recipes")
        File(seed, "Banana bread.docx").writeBytes(docx("Banana bread", "3 bananas", "2 cups flour", "1. Mash.", "2. Bake."))
        // The suffix marks this file as a Google Doc for the server, while its bytes are the same
        // document format.
        File(seed, "Apple pie${DriveReplacement.GOOGLE_DOC_SUFFIX}").writeBytes(docx("Apple pie", "6 apples", "1 pie crust", "1. Slice.", "2. Bake."))
        drive = DriveReplacement(seed).start()
        // Must be set before the app builds its provider, so that requests reach the local server.
        System.setProperty(GoogleDriveRestProvider.API_ROOT_PROPERTY, drive.apiRoot)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        wipePhone()
    }

    @After
    fun stopDrive() {
        // The phone is wiped first; the server is closed and both properties are cleared so later
        // tests start clean.
        wipePhone()
        drive.close()
        System.clearProperty(GoogleDriveRestProvider.API_ROOT_PROPERTY)
        System.clearProperty(GoogleConsentScreen.PICKER_FOLDER_PROPERTY)
    }

    @Test
    fun connectingShowsTheFolderAndTheFirstSyncUploadsTheRecipesASecondPhoneGets() {
        runBlocking { app.repository.saveRecipe(soup) }
        connect()
        // The message names the seeded folder once the connection is saved.
        awaitMessage("Connected to Family Recipes")
        awaitSync { it.state.isFinished }

        // The data folder must be created directly under the chosen folder.
        val dataFolder = drive.files().single { it.name == GoogleDriveRestProvider.DATA_FOLDER_NAME }
        assertEquals(listOf(DriveReplacement.ROOT_FOLDER_ID), dataFolder.parents)
        // Uploaded records are found by their entityId app property and must sit inside the data
        // folder.
        val uploaded = drive.files().single { it.appProperties["entityId"] == soup.id }
        assertEquals(listOf(dataFolder.id), uploaded.parents)
        assertTrue(uploaded.content!!.decodeToString().contains("Tomato soup"))
        // The scan imported both documents; each went up with its source file and its cover.
        val imported = runBlocking { app.repository.recipes().first() }.filter { it.id != soup.id }
        assertEquals(setOf("Apple pie", "Banana bread"), imported.map { it.title }.toSet())
        for (recipe in imported) {
            // Attachments are keyed by their attachmentKind property, so each recipe needs exactly
            // one source and one cover.
            val attachments = drive.files().filter { it.appProperties["type"] == "attachment" && it.appProperties["entityId"] == recipe.id }
                .associate { it.appProperties["attachmentKind"] to it.content!! }
            assertEquals(setOf("source", "cover"), attachments.keys)
            assertTrue(png.contentEquals(attachments["cover"]))
        }

        // A second phone with fresh app data (the Google account keeps its grant, so only the picker asks).
        wipePhone()
        // Pruning drops the finished run, so awaitSync sees the new phone's sync and not the
        // earlier one.
        WorkManager.getInstance(app).pruneWork().result.get()
        // Only the picker asks again, as the comment above explains.
        connect(consents = 1)
        awaitSync { it.state.isFinished }
        awaitMessage("Apple pie")
        awaitMessage("Banana bread")
        val onPhoneB = runBlocking { app.repository.recipes().first() }.filter { it.id != soup.id }
        assertEquals(imported.map { it.id }.toSet(), onPhoneB.map { it.id }.toSet())
        val covers = onPhoneB.map { File(it.coverImagePath!!) }
        // Downloaded covers are stored under synced-attachments and keep the original bytes.
        covers.forEach { assertTrue(it.path, it.path.contains("synced-attachments") && png.contentEquals(it.readBytes())) }
    }

    @Test
    fun aPickerWithoutAFolderConnectsNothing() {
        // An empty folder property makes the picker return without a folder.
        System.setProperty(GoogleConsentScreen.PICKER_FOLDER_PROPERTY, "")
        connect(consents = 1)
        awaitMessage("No Google Drive folder was selected")
        // With no folder chosen, sync must stay off.
        assertFalse(runBlocking { app.syncSettings.current() }.enabled)
    }

    @Test
    fun anObjectChangedOnTheServerBetweenListingAndUpdatingIsNotOverwritten() {
        // The first sync uploads the soup, so the test has a server file whose update it can race.
        runBlocking { app.repository.saveRecipe(soup) }
        connect()
        awaitSync { it.state.isFinished }
        val file = drive.files().single { it.appProperties["entityId"] == soup.id }
        // The other phone's version differs only in its title text, so the checks can tell the two
        // versions apart.
        val otherPhone = file.content!!.decodeToString().replace("Tomato soup", "Tomato soup from the other phone")
        runBlocking { app.repository.saveRecipe(soup.copy(title = "Spicy tomato soup")) }
        // Another phone writes the recipe after this sync listed it, just before this sync's update.
        drive.onRequest = { method, path ->
            if (method == "PATCH" && path.endsWith(file.id)) {
                // The hook removes itself first, so only this one PATCH triggers the server-side
                // overwrite.
                drive.onRequest = null
                drive.update(file.id, otherPhone.encodeToByteArray())
            }
        }

        compose.activity.syncConnectedProvider(force = true)
        // A run attempt count of one with the state back at ENQUEUED means the first run ended
        // asking for a retry, not in success.
        awaitSync { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        // The update must not overwrite the other phone's write.
        assertEquals(otherPhone, file.content!!.decodeToString())

        // The next sync keeps the other phone's recipe and uploads this phone's edit as a copy.
        compose.activity.syncConnectedProvider(force = true)
        awaitSync { it.state.isFinished }
        // The server copy stays as the other phone left it.
        assertEquals(otherPhone, file.content!!.decodeToString())
        // This phone's edit reaches the server only under the conflict-copy title.
        assertTrue(drive.files().any { it.content?.decodeToString()?.contains("Spicy tomato soup (conflict copy)") == true })
    }

    /** What Settings' "Choose folder & connect" does, then the user approves each consent screen. */
    private fun connect(consents: Int = 2) {
        // Runs on the UI thread because it starts activities and launches the consent flow.
        compose.runOnUiThread { compose.activity.authorizeAndConnect() }
        repeat(consents) {
            // The consent screen is an activity the app starts; Robolectric records it, and the
            // test waits for that before approving.
            compose.waitUntil(10_000) { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
            GoogleConsentScreen.approve(compose.activity)
        }
    }

    private fun awaitMessage(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The app's database and sync settings outlive a test in this process. */
    private fun wipePhone() = runBlocking(Dispatchers.IO) {
        // No password store is cleared here; only the database and sync settings are reset.
        VaultDatabase.get(app).clearAllTables()
        app.vaultSyncDataStore.edit { it.clear() }
    }

    /** A Word recipe: one paragraph per line, and word/media/image1.png as its cover. */
    private fun docx(title: String, vararg lines: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            // docx("Banana bread", "3 bananas", "2 cups flour", "1. Mash.", "2. Bake.") gives 8
            // paragraphs: title, "Serves 4", "Ingredients", the two ingredients, "Instructions"
            // and the two steps.
            val paragraphs = listOf(title, "Serves 4", "Ingredients") + lines.take(2) + "Instructions" + lines.drop(2)
            // Each paragraph becomes a single text run inside the document body.
            zip.write(paragraphs.joinToString("", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>",
                "</w:body></w:document>") { "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" }.toByteArray())
            zip.putNextEntry(ZipEntry("word/media/image1.png"))
            zip.write(png)
        }
    }.toByteArray()

    /** Lets the queued "sync now" run (the network counts as met) and waits for it to reach [done]. */
    private fun awaitSync(done: (WorkInfo) -> Boolean) {
        val workManager = WorkManager.getInstance(compose.activity)
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Cancelled runs are skipped, so the newest live or finished run is watched.
            val work = workManager.getWorkInfosForUniqueWork("vault-sync-now").get()
                .lastOrNull { it.state != WorkInfo.State.CANCELLED }
            // Only a run that has not yet been attempted is released; a retried run (count 1)
            // stays queued, which the conflict test relies on.
            if (work?.state == WorkInfo.State.ENQUEUED && work.runAttemptCount == 0) {
                WorkManagerTestInitHelper.getTestDriver(compose.activity)!!.setAllConstraintsMet(work.id)
            }
            // The poll fails until a run exists and the caller's condition holds for it.
            work != null && done(work)
        }
    }
}
