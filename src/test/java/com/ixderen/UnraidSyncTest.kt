/*
 * Signs the app in to a WebDAV share and checks what sync moves between this phone and another
 * one. Each test instance gets a fresh random folder, created before the test and deleted after
 * it. The app's database, sync settings and stored credentials are wiped around every test.
 * WorkManager runs synchronously in tests, so sync() releases the queued "vault-sync-now" work by
 * marking its constraints met and waits for it to finish. A fresh phone is simulated either by
 * wiping this app, or by otherPhone, which runs the sync engine over an in-memory database. The
 * dav helper sends raw requests to create, list or delete folders on the share.
 */
package com.ixderen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixderen.data.VaultDatabase
import com.ixderen.data.VaultRepository
import com.ixderen.domain.MealSlot
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceDocument
import com.ixderen.domain.SourceType
import com.ixderen.sync.SyncConfiguration
import com.ixderen.sync.UnraidCredentialStore
import com.ixderen.sync.VaultSyncEngine
import com.ixderen.sync.WebDavSyncProvider
import com.ixderen.sync.vaultSyncDataStore
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Jobs 10, 14 and 15 from the app's start against the WebDAV server of .ci/webdav.sh; each test
 * uses a folder of its own in the share. A second phone is this app with its data wiped, or, where
 * this phone must keep its data, the sync engine over a database of its own.
 */
@RunWith(AndroidJUnit4::class)
class UnraidSyncTest {
    /**
     * There is no database-reset rule here; wipePhone in the setup and teardown methods clears the
     * stored state instead.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Both are lazy because the activity exists only once the rule has launched it.
     */
    private val app by lazy { compose.activity.appContainer }
    private val viewModel by lazy { compose.activity.viewModel }
    /**
     * A random folder name per instance keeps each test's uploads apart on the shared server.
     */
    private val share = "http://127.0.0.1:8089/unraid-${UUID.randomUUID()}"
    /**
     * A recipe with no ingredients or steps is enough to check that sync moves a record.
     */
    private val stew = Recipe(
        title = "Oma's stew", baseServings = Rational(4), ingredients = emptyList(), instructions = emptyList(),
        source = SourceDocument(SourceType.PASTED_TEXT, "Pasted recipe", "stew-hash", rawText = "Oma's stew"),
    )

    @Before
    fun start() {
        // A synchronous executor makes queued work run on the calling thread as soon as its
        // constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Local state is cleared first, then the share folder is created, and only then is the
        // welcome prompt dismissed.
        wipePhone()
        dav("MKCOL", "$share/")
        awaitText("Not now")
        compose.onNodeWithText("Not now").performClick()
    }

    @After
    fun stop() {
        wipePhone()
        // Removes this test's folder and everything that sync uploaded into it.
        dav("DELETE", "$share/")
    }

    @Test
    fun aWrongPasswordGivesItsMessageAndSavesNothing() {
        signIn(password = "wrong")
        awaitText("The Unraid server did not accept the username or password")
        // A rejected sign-in must leave the default configuration and no stored password.
        assertEquals(SyncConfiguration(), runBlocking { app.syncSettings.current() })
        assertNull(UnraidCredentialStore(app).load())
    }

    @Test
    fun whatPhoneAAddsReachesTheServerAndAFreshPhoneB() {
        signIn()
        // The first sync uses the work that signing in queued, before any local data exists.
        sync()
        compose.runOnUiThread {
            viewModel.saveRecipe(stew)
            // The first meal slot, a custom title and a multiplier of one give a meal without a
            // recipe.
            viewModel.addMeal(LocalDate.now(), MealSlot.entries.first(), null, "Stew night", Rational.ONE, Rational.ONE)
            viewModel.addShoppingItem("Carrots", null, "")
        }
        await {
            // The view model saves asynchronously, so the test waits until the repository sees
            // both the item and the meal.
            runBlocking { app.repository.shoppingItems().first().isNotEmpty() && app.repository.mealPlan().first().isNotEmpty() }
        }
        sync()
        // Depth 1 makes PROPFIND list the data folder's direct children. The space in the folder
        // name is percent-encoded, and the response text is searched for file names.
        val files = dav("PROPFIND", "$share/Family%20Recipe%20Vault%20Data/")
        // Recipes are stored under their id, while meals and shopping items are checked only by
        // their name prefix.
        listOf("recipe__${stew.id}.json", "meal__", "shopping__").forEach { assertTrue(it, it in files) }

        // After the wipe, this app stands in for a new phone that must download all three records
        // through the UI.
        wipePhone()
        signIn()
        sync()
        compose.onNodeWithText("Recipes").performClick()
        compose.onNodeWithText("Oma's stew").assertExists()
        compose.onNodeWithText("Planner").performClick()
        compose.onNodeWithText("Stew night").assertExists()
        compose.onNodeWithText("Shopping").performClick()
        compose.onNodeWithText("Carrots").assertExists()
    }

    @Test
    fun aRecipeDeletedOnPhoneBLeavesPhoneAAfterItsNextSync() {
        // Saved before signing in, so the first sync uploads the recipe.
        runBlocking { app.repository.saveRecipe(stew) }
        signIn()
        sync()
        otherPhone { it.deleteRecipe(stew.id) }
        // The other phone's delete must not reach this phone until it syncs again.
        assertEquals("Oma's stew", runBlocking { app.repository.recipe(stew.id)?.title })
        showStatus()
        // "Sync now" queues the work that the following sync() releases.
        press("Sync now")
        sync()
        compose.onNodeWithText("Recipes").performClick()
        compose.onNodeWithText("No recipes yet").assertExists()
    }

    @Test
    fun theSameRecipeEditedOnBothPhonesLeavesAConflictCopy() {
        runBlocking { app.repository.saveRecipe(stew) }
        signIn()
        sync()
        compose.runOnUiThread { viewModel.saveRecipe(stew.copy(notes = "More pepper")) }
        // The other phone uploads first, so this phone's next sync meets a changed server copy.
        otherPhone { it.saveRecipe(it.recipe(stew.id)!!.copy(notes = "Less salt")) }
        sync()
        compose.onNodeWithText("Recipes").performClick()
        compose.onNodeWithText("Oma's stew (conflict copy)").assertExists()
        // The server's edit keeps the original id, while this phone's edit survives only as a
        // conflict copy.
        assertEquals("Less salt", runBlocking { app.repository.recipe(stew.id)!!.notes })
    }

    @Test
    fun aFamilyMemberPhoneOffersNoAdding() {
        // A phone that is not signed in still offers adding recipes.
        compose.onNodeWithContentDescription("Add recipe").assertExists()
        signIn()
        showStatus()
        // The only toggleable node on the status card is clicked through its semantics action,
        // which works even while a message covers it.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Recipes").performClick()
        await { compose.onAllNodes(hasContentDescription("Add recipe")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun disconnectStopsSyncAndForgetsThePassword() {
        signIn()
        sync()
        showStatus()
        press("Disconnect")
        // Once disconnected, the status card with "Sync now" goes away.
        await { compose.onAllNodes(hasText("Sync now")).fetchSemanticsNodes().isEmpty() }
        assertFalse(runBlocking { app.syncSettings.current() }.enabled)
        assertNull(UnraidCredentialStore(app).load())
        // An item added after disconnecting must never appear on the share, even when queued work
        // runs.
        compose.runOnUiThread { viewModel.addShoppingItem("Carrots", null, "") }
        sync()
        assertFalse("shopping__" in dav("PROPFIND", "$share/Family%20Recipe%20Vault%20Data/"))
    }

    private fun signIn(password: String = "vault-test") {
        compose.onNodeWithText("Settings").performClick()
        // Each field is scrolled into view first, because the form can sit below the status card.
        compose.onNodeWithText("Server address").performScrollTo().performTextReplacement("$share/")
        compose.onNodeWithText("Username").performScrollTo().performTextReplacement("family")
        compose.onNodeWithText("Password").performScrollTo().performTextReplacement(password)
        press("Sign in")
    }

    /** Clicks a button of Settings even while a message covers it. */
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** The status card heads Settings once sync is on; the sign-in form below may be scrolled to. */
    private fun showStatus() {
        // The status card only exists once sync settings report sync as enabled.
        await { runBlocking { app.syncSettings.current().enabled } }
        // Scrolling the settings list to index 0 brings the status card back into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        awaitText("Sync now")
    }

    private fun awaitText(text: String) = await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Idles the main looper on each try, as the app's coroutines resume there. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /** Lets the queued "sync now" run (the network counts as met) and waits until it ends. */
    private fun sync() {
        val workManager = WorkManager.getInstance(app)
        // Takes the newest unfinished run of the unique work, because earlier runs may already
        // have finished.
        val pending = { workManager.getWorkInfosForUniqueWork("vault-sync-now").get().lastOrNull { !it.state.isFinished } }
        await { pending() != null }
        val id = pending()!!.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        await { workManager.getWorkInfoById(id).get()!!.state.isFinished }
    }

    /** Another phone: its own database, synced with the share before and after [change]. */
    private fun otherPhone(change: suspend (VaultRepository) -> Unit) = runBlocking(Dispatchers.IO) {
        // A separate in-memory database gives the other phone its own state, which it drops when
        // closed.
        val database = Room.inMemoryDatabaseBuilder(app, VaultDatabase::class.java).build()
        val engine = VaultSyncEngine(database.dao(), WebDavSyncProvider(share, "family", "vault-test"))
        // Syncing before the change pulls the share's records, so the change applies to what this
        // phone uploaded.
        engine.synchronize()
        change(VaultRepository(database.dao()))
        engine.synchronize()
        database.close()
    }

    /** The app's database, sync settings and stored password outlive a test in this process. */
    private fun wipePhone() = runBlocking(Dispatchers.IO) {
        // Clears Room tables, the sync preferences and stored credentials, which would otherwise
        // carry over between tests.
        VaultDatabase.get(app).clearAllTables()
        app.vaultSyncDataStore.edit { it.clear() }
        UnraidCredentialStore(app).clear()
    }

    private fun dav(method: String, url: String): String {
        // Uses Basic authentication with the same account the app signs in with.
        val auth = Base64.getEncoder().encodeToString("family:vault-test".toByteArray())
        val request = HttpRequest.newBuilder(URI(url)).header("Authorization", "Basic $auth").header("Depth", "1")
            .method(method, HttpRequest.BodyPublishers.noBody()).build()
        // Returns the response body as text, for example PROPFIND's XML listing; the status code
        // is not read.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }
}
