/*
 * Tests recipe import end to end from the launcher activity: pasted text and Word files go through
 * review and install, and the stored recipes are read back from the repository. FreshDatabase runs
 * as rule order 0, before the compose rule starts the activity, so each test begins with an empty
 * database. Helpers compose the steps: add opens the add menu, paste submits text, await polls for
 * a text for up to ten seconds, and docx writes a small zip with an optional document part and one
 * image entry.
 */
package com.ixderen

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixderen.domain.IngredientQuantity.Exact
import com.ixderen.domain.IngredientQuantity.Range
import com.ixderen.domain.IngredientQuantity.Text
import com.ixderen.domain.Rational
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3 and 5 from the app's own start: paste or Word files, review, install; same titles. */
@RunWith(AndroidJUnit4::class)
class ImportFlowTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the stored instance is cleared before the
     * activity opens the database and again after the activity is finished.
     */
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The text mixes line forms the import must handle: a mixed fraction, a unicode fraction, a
     * range, a quantity in words, a bullet, a section heading, and steps numbered with "." and
     * ")". The asserts below check each one.
     */
    private val pancakes = """
        Fluffy Pancakes
        Serves 4
        Prep time: 10 minutes
        Cook time: 1 hour 5 min
        Tags: breakfast, sweet
        Ingredients
        1 1/2 cups flour, sifted
        2-3 tbsp sugar
        a pinch of nutmeg
        • 2 large eggs, beaten
        For the topping:
        ½ tsp salt
        Method
        1. Whisk the dry ingredients.
        2) Beat in the eggs.
        To serve:
        Fry in a hot pan.
    """.trimIndent()

    /**
     * Takes the repository flow's first emission, blocking the test thread, as a snapshot of the
     * stored recipes.
     */
    private fun recipes() = runBlocking { compose.activity.appContainer.repository.recipes().first() }

    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun add(choice: String) {
        // This advances the compose test clock, not real time.
        compose.mainClock.advanceTimeBy(5_000) // the last snackbar covers the button
        compose.onNodeWithContentDescription("Add recipe").performClick()
        click(choice)
    }

    private fun paste(text: String) {
        add("Paste recipe")
        compose.onNodeWithText("Recipe text").performTextInput(text)
        click("Import")
    }

    /**
     * With no paragraphs, the zip holds only the image entry and has no document part. Each
     * paragraph is wrapped in one paragraph and one run and inserted as raw XML, so callers can
     * splice extra runs into it.
     */
    private fun docx(name: String, image: ByteArray, vararg paragraphs: String) = File(compose.activity.cacheDir, name).also {
        ZipOutputStream(it.outputStream()).use { zip ->
            if (paragraphs.isNotEmpty()) {
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write(paragraphs.joinToString("", """<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>""",
                    "</w:body></w:document>") { p -> "<w:p><w:r><w:t>$p</w:t></w:r></w:p>" }.toByteArray())
            }
            zip.putNextEntry(ZipEntry("word/media/image1.png"))
            zip.write(image)
        }
    }

    /**
     * Covers a blank paste being refused, a full parse and install with an edited title, and then
     * three same-title outcomes: a repeat import skipped, Replace keeping the stored id, favourite
     * flag, tags and creation time, and Keep both adding a second recipe.
     */
    @Test
    fun pastedRecipeIsParsedReviewedAndInstalledAndSameTitlesReplaceOrStay() {
        click("Not now")
        paste("   ")
        await("Paste a complete recipe first.")
        click("Try again")

        paste(pancakes)
        await("Install")
        compose.onNodeWithText("1 1/2 cups flour, sifted", substring = true).assertExists()
        compose.onNodeWithText("Title").performTextReplacement("Sunday Pancakes")
        click("Install")
        await("Sunday Pancakes installed")
        // single() shows that exactly one recipe is stored, so the refused blank paste added
        // nothing.
        val first = recipes().single()
        // "1 hour 5 min" is expected as 65 minutes, and the serving count as the whole number 4.
        assertEquals(listOf(Rational(4), 10, 65, setOf("breakfast", "sweet")),
            listOf(first.baseServings, first.prepMinutes, first.cookMinutes, first.tags))
        // Each row lists section, quantity, unit, name and preparation. Text after a comma becomes
        // the preparation. "For the topping:" becomes the section of the line after it, without
        // the colon. "½" and "1 1/2" become exact halves, and "a pinch" stays as text.
        assertEquals(listOf(
            listOf("", Exact(Rational.of(3, 2)), "cups", "flour", "sifted"),
            listOf("", Range(Rational(2), Rational(3)), "tbsp", "sugar", ""),
            listOf("", Text("a pinch"), "", "nutmeg", ""),
            listOf("", Exact(Rational(2)), "", "large eggs", "beaten"),
            listOf("For the topping", Exact(Rational.of(1, 2)), "tsp", "salt", ""),
        ), first.ingredients.map { listOf(it.section, it.quantity, it.unit, it.name, it.preparation) })
        assertEquals(listOf("" to "Whisk the dry ingredients.", "" to "Beat in the eggs.", "To serve" to "Fry in a hot pan."),
            first.instructions.map { it.section to it.text })

        // The identical text again is expected to end in "Import skipped", dismissed with OK.
        paste(pancakes)
        await("Import skipped")
        click("OK")

        // Marking the single recipe as a favourite here lets the Replace check show that the flag
        // survives the replacement.
        compose.onNodeWithContentDescription("Add favourite").performClick()
        await("Recipe updated")
        paste("Sunday Pancakes\nServes 2\nIngredients\n1 cup flour\nSteps\nMix and fry.")
        await("Already in your vault with this title")
        click("Replace")
        await("Sunday Pancakes installed")
        val replaced = recipes().single()
        assertEquals(listOf(first.id, true, first.tags, first.createdAtEpochMillis),
            listOf(replaced.id, replaced.favorite, replaced.tags, replaced.createdAtEpochMillis))

        // A third recipe with the same title is answered with Keep both; the wait polls the
        // repository until two recipes share the title.
        paste("Sunday Pancakes\nServes 3\nIngredients\n1 cup oats\nSteps\nMix.")
        await("Keep both")
        click("Keep both")
        compose.waitUntil(5_000) { recipes().count { it.title == "Sunday Pancakes" } == 2 }
    }

    /**
     * Covers a broken file that is retried after being rewritten, then a shared file queued ahead
     * of two picked files: the unreadable shared file is deleted, and the two picked files are
     * reviewed and installed in order, with their images as covers.
     */
    @Test
    fun wordFilesQueueWithTheirFirstImageAsCoverAndFailuresRetryOrDelete() {
        click("Not now")
        // Called with no paragraphs, so the file lacks a document part.
        val broken = docx("broken.docx", byteArrayOf(0))
        compose.runOnIdle { compose.activity.viewModel.handleIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))) }
        await("This Word file has no readable document content.")
        // The same file is rewritten with paragraphs before Try again, which shows that the retry
        // reads the file anew.
        docx("broken.docx", byteArrayOf(0), "Toast", "Serves 1", "Ingredients", "1 slice bread", "Steps", "Toast it.")
        click("Try again")
        await("Review broken.docx")
        click("Cancel")

        val pie = byteArrayOf(1, 2, 3)
        // Runs holding only a space, around a bold run, as Word writes differently formatted words.
        val space = """</w:t></w:r><w:r><w:t xml:space="preserve"> </w:t></w:r><w:r><w:t>"""
        val files = listOf(
            docx("pie.docx", pie, "Apple Pie", "Serves 8", "Ingredients", "6 apples, sliced", "Method", "Bake the pie."),
            docx("tart.docx", byteArrayOf(4, 5), "Berry Tart", "Serves 6", "Ingredients", "500 g$space<w:r><w:rPr><w:b/></w:rPr><w:t>strong</w:t></w:r>${space}bread flour",
                "Method", "Bake the tart."),
        )
        // This also has no document part, so it fails the way the broken file did.
        val gone = docx("gone.docx", byteArrayOf(0))
        add("Word document")
        val shadow = shadowOf(compose.activity)
        // The picker launch is taken from the Robolectric shadow so that a result can be delivered
        // for it.
        val request = shadow.nextStartedActivityForResult.intent
        // Both picked files arrive as clip data, the form in which a multi-select pick is
        // returned.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        // A shared file comes first; both picked files queue behind it.
        compose.runOnIdle {
            compose.activity.viewModel.handleIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gone)))
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        // The shared file's failure is shown first; choosing Delete file removes it from disk,
        // which the assert below checks.
        await("Delete file")
        click("Delete file")
        await("Review pie.docx")
        assertFalse(gone.exists())
        click("Install")
        await("Review tart.docx")
        click("Install")
        compose.waitUntil(5_000) { recipes().size == 2 }
        // The cover file must hold exactly the bytes written as pie.docx's image.
        assertArrayEquals(pie, File(recipes().single { it.title == "Apple Pie" }.coverImagePath!!).readBytes())
        // The name must come out with single spaces between words, though the runs split around
        // the bold word, which shows the runs and space-only runs are joined back together.
        assertEquals("strong bread flour", recipes().single { it.title == "Berry Tart" }.ingredients.single().name)
    }
}
