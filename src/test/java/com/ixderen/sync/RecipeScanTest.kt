/*
 * Drives the whole app through Compose and a test WorkManager against a live WebDAV share. The
 * test seeds the share with five recipe files, signs in as cookbook manager, runs the
 * "vault-sync-now" work by hand and checks the status each file gets. It then installs one recipe
 * from the review screen, reads the scan counts in Settings, and checks that a family-member
 * device lists and installs nothing. start must run first, so that WorkManager is the synchronous
 * test one and the share folder exists. start and stop both wipe the phone.
 */
package com.ixderen.sync

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixderen.MainActivity
import com.ixderen.data.DriveImportStatus
import com.ixderen.data.VaultDatabase
import com.ixderen.importer.ImportResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 11 and 12 from the app's start against the WebDAV server of .ci/webdav.sh, in a folder of its own. */
@RunWith(AndroidJUnit4::class)
class RecipeScanTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.appContainer
    /**
     * A fresh UUID per test instance means no two runs share files; start creates this folder with
     * MKCOL and stop deletes it.
     */
    private val share = "http://127.0.0.1:8089/scan-${UUID.randomUUID()}"
    /**
     * Installed on the phone before the scan, then uploaded unchanged as "Pancakes copy.txt", so
     * the scan can match that file against an existing recipe.
     */
    private val pancakes = "Pancakes\nServes 2\nIngredients\n2 eggs\n1 cup milk\nSteps\n1. Whisk.\n2. Fry."

    @Before
    fun start() {
        // Must come before anything enqueues work. The SynchronousExecutor runs each worker on the
        // calling thread once the test driver releases it, so sync() decides when a sync runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Clears the database, the sync settings and the stored credentials, so the import
        // statuses below depend only on the files this test uploads.
        wipePhone()
        dav("MKCOL", "$share/")
    }

    @After
    fun stop() {
        wipePhone()
        dav("DELETE", "$share/")
    }

    @Test
    fun aScanInstallsCleanFilesKeepsTheRestAndReviewInstallsTheIncompleteOne() {
        // The files cover each status checked below. The crumble has no Ingredients heading, Oma's
        // file shares the installed title "Pancakes" with other content, and Scan.docx is not a
        // zip.
        runBlocking { app.importCoordinator.run { install((fromPastedText(pancakes) as ImportResult.Ready).draft) } }
        dav("PUT", "$share/Bread.docx", docx("Banana bread", "Serves 8", "Ingredients", "3 bananas", "2 cups flour", "Steps", "1. Mash.", "2. Bake."))
        // Spaces are sent as %20; the app reports the decoded name, "Apple crumble.txt".
        dav("PUT", "$share/Apple%20crumble.txt", "Apple crumble\nServes 4\nSteps\n1. Slice apples.\n2. Bake.".toByteArray())
        dav("PUT", "$share/Pancakes%20copy.txt", pancakes.toByteArray())
        dav("PUT", "$share/Pancakes%20from%20Oma.txt", "Pancakes\nServes 4\nIngredients\n3 eggs\nSteps\n1. Fry.".toByteArray())
        dav("PUT", "$share/Scan.docx", "not a Word file".toByteArray())
        compose.runOnUiThread { compose.activity.connectUnraid(share, "family", "vault-test", DeviceSyncMode.COOKBOOK_MANAGER) }
        awaitText("Signed in to 127.0.0.1.")
        sync()
        // imports() sorts by display name, so this list has a fixed order.
        assertEquals(
            listOf("Apple crumble.txt" to "needs_review", "Bread.docx" to "installed", "Pancakes copy.txt" to "duplicate",
                "Pancakes from Oma.txt" to "needs_review", "Scan.docx" to "failed"),
            imports().map { it.displayName to it.status },
        )

        compose.onNodeWithText("Unraid recipes need review").assertExists()
        compose.onNodeWithText("Review now").performClick()
        compose.onNodeWithText("Review Apple crumble.txt").assertExists()
        // Supplies the ingredients the crumble lacks, so that Install can go ahead.
        compose.onNode(hasSetTextAction() and hasText("Ingredients (one per line)")).performScrollTo().performTextReplacement("4 apples")
        compose.onNodeWithText("Install").performClick()
        // The install runs asynchronously; after sorting, first() is the crumble.
        compose.waitUntil(10_000) { imports().first().status == DriveImportStatus.INSTALLED }

        compose.onNodeWithText("Settings").performClick()
        // These are the first scan's figures, which the later install does not change: 5 found,
        // Bread imported, crumble and Oma need review, Scan failed, one duplicate. The next line
        // gives the live count, which is only Oma.
        awaitText("Last scan: 5 found, 1 imported, 2 need review, 1 failed, 1 duplicates, 0 remaining")
        compose.onNodeWithText("1 recipe needs review: 1 same-title conflict").assertExists()
        // queued = false skips waiting for new work to appear, since the install's sync may
        // already be pending or even finished.
        sync(queued = false) // the background sync that the install asked for
        compose.onNodeWithText("Sync now").performSemanticsAction(SemanticsActions.OnClick) // a snackbar may cover it
        sync()
        // In the second scan every file the first scan handled counts only as found, except
        // Scan.docx, which fails again.
        awaitText("Last scan: 5 found, 0 imported, 0 need review, 1 failed, 0 duplicates, 0 remaining")
        // Pancakes appears once: the duplicate was not installed and Oma's file is still under
        // review.
        assertEquals(listOf("Apple crumble", "Banana bread", "Pancakes"), runBlocking { app.repository.recipes().first() }.map { it.title }.sorted())

        // The review of a copy that is gone from the phone says so.
        File(imports()[3].localPath!!).delete()
        // Waits for any message to clear, so the awaited text can only come from the review
        // attempt.
        compose.waitUntil(10_000) { compose.activity.viewModel.message.value == null }
        compose.onNodeWithText("Review").performScrollTo().performClick()
        awaitText("The downloaded server copy is missing. Tap Sync now to download it again.")
        compose.runOnUiThread { compose.activity.viewModel.dismissImport() }

        // The Settings screen's only toggleable node switches the device mode, which the next line
        // waits for.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { runBlocking { app.syncSettings.current() }.deviceMode == DeviceSyncMode.FAMILY_MEMBER }
        // Uploaded after the switch. A family member must not list it, and the assertions show the
        // earlier import rows are gone too.
        dav("PUT", "$share/Soup.txt", "Soup\nServes 2\nIngredients\n1 leek\nSteps\n1. Boil.".toByteArray())
        compose.onNodeWithText("Sync now").performSemanticsAction(SemanticsActions.OnClick) // a snackbar may cover it
        sync()
        assertEquals(emptyList<Any>(), imports())
        assertEquals(0, runBlocking { app.syncSettings.current() }.lastScanDiscovered)
        assertEquals(3, runBlocking { app.repository.recipes().first() }.size)
    }

    private fun imports() = runBlocking { app.repository.driveImports() }.sortedBy { it.displayName }

    /**
     * Matching a substring lets the text sit inside a longer message or label.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the queued "sync now" run (the network counts as met) and waits until it ends. */
    private fun sync(queued: Boolean = true) {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Re-queried on each call, so finished or replaced work drops out.
        val pending = { workManager.getWorkInfosForUniqueWork("vault-sync-now").get().filter { !it.state.isFinished } }
        // Idles the main looper on each try, as the app's coroutines resume there.
        if (queued) compose.waitUntil(30_000) { compose.waitForIdle(); pending().isNotEmpty() }
        // Lets whatever is queued run (a replaced run is gone, a retried one runs again at once).
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            pending().forEach { work ->
                runCatching { driver.setAllConstraintsMet(work.id) }
                if (work.runAttemptCount > 0) runCatching { driver.setInitialDelayMet(work.id) }
            }
            pending().isEmpty()
        }
    }

    /**
     * Dispatchers.IO keeps Room's clearAllTables off the main thread, where Room refuses to run
     * it.
     */
    private fun wipePhone() = app.let { app ->
        runBlocking(Dispatchers.IO) {
            VaultDatabase.get(app).clearAllTables()
            app.vaultSyncDataStore.edit { it.clear() }
            UnraidCredentialStore(app).clear()
        }
    }

    /** A Word file holding only its document part, one paragraph per line. */
    private fun docx(vararg paragraphs: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            // Each paragraph becomes one w:p holding a single run and text element.
            zip.write(paragraphs.joinToString("", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>",
                "</w:body></w:document>") { "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" }.toByteArray())
        }
    }.toByteArray()

    private fun dav(method: String, url: String, body: ByteArray = ByteArray(0)) {
        // The same user and password that the test passes to connectUnraid.
        val auth = Base64.getEncoder().encodeToString("family:vault-test".toByteArray())
        val request = HttpRequest.newBuilder(URI(url)).header("Authorization", "Basic $auth")
            .method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build()
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding())
    }
}
