/*
 * Starts the launcher activity through a compose test rule under Robolectric with native graphics.
 * The tests check the first-run welcome dialog and that both of its exits store welcome_seen in
 * the vault_onboarding preferences. printScreen is a shared helper: it waits for idle, prints the
 * text of every semantics root, and draws every shown window into a PNG.
 */
package com.ixderen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Job 1 through the app's own start (manifest application and launcher activity). Also the
 * README's start command: it prints the texts on screen and saves target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunOpensOnRecipesWithTheWelcomeDialog() {
        // On a fresh start the dialog is on top of the recipes screen, and the search field behind
        // it exists too.
        compose.onNodeWithText("Welcome to your Family Recipe Vault").assertExists()
        printScreen(compose)
        compose.onNodeWithText("Search recipes").assertExists()
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText("Welcome to your Family Recipe Vault").assertDoesNotExist()
        // Dismissing the dialog must store the flag so it stays gone on later starts. Reading with
        // a default of false makes a missing key fail the assert.
        val prefs = compose.activity.getSharedPreferences("vault_onboarding", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("welcome_seen", false))
    }

    @Test
    fun setUpDriveOpensSettingsAndIsRemembered() {
        // This is the dialog's other exit: it opens settings, whose drive button is asserted, and
        // it must set the same flag.
        compose.onNodeWithText("Set up Drive").performClick()
        compose.onNodeWithText("Choose folder & connect").assertExists()
        compose.onNodeWithText("Welcome to your Family Recipe Vault").assertDoesNotExist()
        val prefs = compose.activity.getSharedPreferences("vault_onboarding", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("welcome_seen", false))
    }
}

/** Prints every text on screen, dialogs included, and draws all windows into target/screen.png. */
fun printScreen(compose: AndroidComposeTestRule<*, *>, file: String = "target/screen.png") {
    compose.waitForIdle()
    // Collects recursively, depth first: each node's Text values, then its EditableText if
    // present, then the same for every child. This way field contents are printed too.
    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap(::texts)
    // One semantics root exists per compose window, so dialog text is printed alongside the
    // activity's text.
    compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> texts(root).forEach(::println) }
    // WindowManagerGlobal is reached by reflection to list the root view of every window,
    // including dialogs, which the activity's decor view does not contain.
    val global = Class.forName("android.view.WindowManagerGlobal")
    @Suppress("UNCHECKED_CAST")
    val views = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
    val main = compose.activity.window.decorView
    // The bitmap is sized to the main window, so any window drawn later is clipped to that area.
    val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    // Windows are drawn in list order, with later ones painting over earlier ones; hidden views
    // and zero-width views are skipped.
    views.filter { it.isShown && it.width > 0 }.forEach { view ->
        canvas.save()
        // Other windows are dialogs, which Android centres over a dimmed screen.
        if (view !== main) {
            canvas.drawColor(0x66000000)
            canvas.translate((main.width - view.width) / 2f, (main.height - view.height) / 2f)
        }
        view.draw(canvas)
        // Restoring after each view undoes that view's translation, so the next window starts from
        // the origin.
        canvas.restore()
    }
    // Missing parent folders are created first; PNG is lossless, so the quality argument of 100 is
    // ignored.
    File(file).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen saved to ${File(file).absolutePath}")
}
