/*
 * Builds PDF files with PDFBox in the app's cache folder and hands them to the running app. Files
 * arrive either through the import coordinator or as an ACTION_VIEW intent to the view model. The
 * test checks the review screen, the installed recipe and the pixels of its cover. It also checks
 * the messages shown for a file with too many pages, a password-protected file and a file that is
 * not a PDF at all. Each refused file is then deleted through its message.
 */
package com.ixderen.importer

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixderen.FreshDatabase
import com.ixderen.MainActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Job 4 from the app's own start: .pdf files opened with the app, reviewed and installed or refused. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfImportTest {
    /**
     * Runs before the activity starts, so the single() lookup later sees only the imported recipe.
     */
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each string becomes one Letter page, with its lines set in 14-point Helvetica from (72, 700)
     * and stepped 20 points down. When a password is given it becomes the user password, with
     * 128-bit encryption.
     */
    private fun pdf(name: String, pages: List<String>, password: String? = null) = File(compose.activity.cacheDir, name).also { file ->
        PDDocument().use { document ->
            pages.forEach { text ->
                val page = PDPage(PDRectangle.LETTER).also(document::addPage)
                PDPageContentStream(document, page).use { content ->
                    content.beginText()
                    content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                    content.newLineAtOffset(72f, 700f)
                    text.lines().forEach { content.showText(it); content.newLineAtOffset(0f, -20f) }
                    content.endText()
                }
            }
            password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
            document.save(file)
        }
    }

    /** Opens the file with the running app, as a file manager's "Open with" hands the activity its intent. */
    private fun open(file: File) = compose.runOnIdle { compose.activity.viewModel.handleIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))) }

    /**
     * Uses substring matching, so a line like "2 cups flour" is found inside a longer node text.
     */
    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun twoPageRecipeInstallsWithPageOneAsCoverAndBadPdfsEndInTheirMessages() {
        click("Not now")
        // Progress names the user's file, not its staged copy.
        val shown = mutableSetOf<String>()
        // The callback records every display name that progress reports, and only "soup.pdf" may
        // appear.
        runBlocking { compose.activity.appContainer.importCoordinator.fromUri(Uri.fromFile(pdf("soup.pdf", listOf("Soup")))) { shown += it.displayName } }
        assertEquals(setOf("soup.pdf"), shown)
        // Page one holds the title, servings and ingredients, and page two holds the steps, so the
        // import must join the pages.
        open(pdf("pancakes.pdf", listOf("Pancakes\nServes 4\nIngredients\n2 cups flour\n2 eggs", "Steps\nWhisk the flour and eggs.\nFry in a hot pan.")))
        await("Review pancakes.pdf")
        compose.onNodeWithText("2 cups flour", substring = true).assertExists()
        compose.onNodeWithText("Fry in a hot pan.", substring = true).assertExists()
        click("Install")
        await("Pancakes installed")
        val recipe = runBlocking { compose.activity.appContainer.repository.recipes().first() }.single()
        // Both ingredient lines and both step lines must be parsed.
        assertTrue(recipe.ingredients.size == 2 && recipe.instructions.size == 2)
        // Page one's five lines reach rows 290-360 of the 1200-pixel-wide cover; page two's three do not.
        val cover = BitmapFactory.decodeFile(recipe.coverImagePath)
        // Copies 70 full-width rows starting at row 290 into the array.
        val pixels = IntArray(cover.width * 70).also { cover.getPixels(it, 0, cover.width, 0, 290, cover.width, 70) }
        // Finding both dark and light red values shows text drawn on a light background in that
        // band.
        assertTrue(cover.width == 1200 && pixels.any { Color.red(it) < 100 } && pixels.any { Color.red(it) > 200 })

        // 31 pages, numbered 0 to 30, is one over the 30-page limit.
        open(pdf("long.pdf", List(31) { "Page $it" }))
        await("PDFs must contain 30 pages or fewer.")
        click("Delete file")
        // The user password is required to open this file.
        open(pdf("locked.pdf", listOf("Soup"), "secret"))
        await("Password-protected PDFs are not supported.")
        click("Delete file")
        // Plain text saved under a .pdf name makes the parser fail with its own message.
        open(File(compose.activity.cacheDir, "notes.pdf").apply { writeText("not a PDF") })
        await("file not in PDF format or corrupted")
        // The message row names the user's file.
        compose.onNodeWithText("notes.pdf").assertExists()
        click("Delete file")
        await("File deleted")
    }
}
