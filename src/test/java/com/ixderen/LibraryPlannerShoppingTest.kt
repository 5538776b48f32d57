/*
 * Drives the running app through its Compose screens to check the recipe library and then the
 * planner and shopping list. The library test covers search, favourites, the detail view, editing
 * and deleting, and the tombstone that a delete leaves. The planner test adds shopping items by
 * hand, then plans meals and checks the merged list that Generate builds. The seed helper writes
 * recipes straight through the repository. The other helpers poll the semantics tree for up to
 * five seconds, because repository writes reach the screen asynchronously. Every test starts by
 * dismissing the welcome prompt.
 */
package com.ixderen

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixderen.data.VaultDatabase
import com.ixderen.domain.Ingredient
import com.ixderen.domain.IngredientQuantity
import com.ixderen.domain.InstructionStep
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceDocument
import com.ixderen.domain.SourceType
import com.ixderen.ui.VaultViewModel
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Jobs 6 to 9 through the app's start: library, recipe, planner and shopping list. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryPlannerShoppingTest {
    /**
     * With the lower order this rule wraps the activity rule, so the database is reset before
     * MainActivity starts and opens it.
     */
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each pair becomes an exact amount in "cup" units, so seed("Apple pie", 4, 3L to "apples")
     * later shows as "• 3 cup apples". The title doubles as the source name, hash and raw text.
     * The recipe is saved blocking and then returned.
     */
    private fun seed(title: String, servings: Long, vararg ingredients: Pair<Long, String>) = Recipe(
        title = title, baseServings = Rational(servings),
        ingredients = ingredients.map { (amount, name) ->
            Ingredient(quantity = IngredientQuantity.Exact(Rational(amount)), unit = "cup", name = name)
        },
        instructions = listOf(InstructionStep(text = "Mix the $title.")),
        source = SourceDocument(SourceType.PASTED_TEXT, title, sha256 = title, rawText = title),
    ).also { runBlocking { (compose.activity.application as IxdeRenApplication).repository.saveRecipe(it) } }

    /**
     * Matches the whole node text, not a substring, so "Apple pie" does not also match "Apple pie
     * (conflict copy)"-style titles.
     */
    private fun shown(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Finds an editable node whose text semantics include the label, which is how these tests
     * reach a text field by its label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Smaller values are higher on screen; the favourites check compares two rows this way.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    /**
     * Retries the assertion until it stops throwing, so a toggle state that changes only after
     * recomposition can be awaited.
     */
    private fun SemanticsNodeInteraction.waitFor(check: SemanticsNodeInteraction.() -> Unit) =
        compose.waitUntil(5_000) { runCatching { check() }.isSuccess }

    @Before
    fun dismissWelcome() {
        // The welcome prompt appears on each fresh start and covers the tabs until it is
        // dismissed.
        click("Not now")
    }

    @Test
    fun libraryAndRecipe() {
        seed("Apple pie", 4, 3L to "apples")
        seed("Banana bread", 4, 2L to "bananas")
        seed("Carrot soup", 2, 5L to "carrots")
        // Waiting for the last seeded title means all three saves have reached the list.
        shown("Carrot soup")

        // Only Carrot soup matches "carrot", so Apple pie must leave the list.
        field("Search recipes").performTextInput("carrot")
        gone("Apple pie")
        shown("Carrot soup")
        // Replacing the text with an empty string clears the search and brings every recipe back.
        field("Search recipes").performTextReplacement("")
        shown("Apple pie")

        // The list is in title order here, so the third favourite button is Carrot soup's;
        // favouring it must lift that row above Apple pie.
        compose.onAllNodesWithContentDescription("Add favourite")[2].performClick()
        compose.waitUntil(5_000) { top("Carrot soup") < top("Apple pie") }

        click("Apple pie")
        // The bullet line is built from the seeded 3 cups of apples, and the step text from "Mix
        // the $title.".
        shown("• 3 cup apples")
        shown("1. Mix the Apple pie.")

        compose.onNodeWithContentDescription("Edit recipe").performClick()
        field("Notes").performTextReplacement("Serve warm")
        click("Save")
        shown("Serve warm")

        compose.onNodeWithContentDescription("Delete recipe").performClick()
        click("Delete")
        shown("Search recipes")
        gone("Apple pie")
        // Reads the DAO directly, because a deleted recipe must leave a dirty tombstone for the
        // next sync.
        val tombstones = runBlocking { VaultDatabase.get(compose.activity).dao().dirtyTombstones() }
        assertTrue(tombstones.any { it.entityType == "recipe" })
    }

    @Test
    fun plannerAndShopping() {
        click("Shopping")
        click("Generate")
        // The month enum name is lower-cased and then capitalised, so MARCH becomes "March", to
        // match the empty-plan message.
        val month = YearMonth.now().month.name.lowercase().replaceFirstChar { it.uppercase() }
        shown("No planned recipes in $month")

        field("Item").performTextInput("Milk")
        field("Qty").performTextInput("2")
        field("Unit").performTextInput("l")
        click("Add item")
        shown("2 l Milk")
        // The item row itself is the toggle; it starts unchecked and each click flips it.
        compose.onNodeWithText("2 l Milk").assertIsOff().performClick()
        compose.onNodeWithText("2 l Milk").waitFor { assertIsOn() }
        compose.onNodeWithText("2 l Milk").performClick()
        compose.onNodeWithText("2 l Milk").waitFor { assertIsOff() }
        // Only one item exists, so the single delete button is the milk's.
        compose.onNodeWithContentDescription("Delete item").performClick()
        gone("2 l Milk")

        seed("Pancakes", 2, 1L to "flour", 1L to "milk")
        seed("Bread", 4, 2L to "flour")
        click("Planner")
        // Pancakes for 2 twice over (2 cups flour) and Bread for 2 of 4 (1 cup) make 3 cups.
        click("Add meal")
        click("Pancakes")
        // A multiplier of 2 doubles the Pancakes amounts: 1 cup flour becomes 2, and 1 cup milk
        // becomes 2.
        field("Multiplier").performTextReplacement("2")
        click("Add")
        click("Add meal")
        click("Bread")
        // 2 servings of Bread's base of 4 halves its 2 cups of flour to 1.
        field("Servings").performTextReplacement("2")
        click("Add")
        click("Add meal")
        click("Lunch")
        field("Custom meal title").performTextInput("Takeaway")
        click("Add")
        shown("Takeaway")
        // Exactly three meals must be planned; the first delete button is expected to remove the
        // Takeaway meal.
        compose.onAllNodesWithContentDescription("Delete meal").apply { fetchSemanticsNodes().let { assertEquals(3, it.size) } }[0].performClick()
        gone("Takeaway")
        shown("Pancakes")

        // A search on the Recipes tab does not hide planned recipes from Generate.
        click("Recipes")
        field("Search recipes").performTextInput("pancakes")
        click("Shopping")
        click("Generate")
        shown("3 cup flour")
        // Both recipes' flour merges into one line: 2 + 1 gives "3 cup flour", and no second flour
        // row may remain.
        compose.onAllNodesWithText("flour", substring = true).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        shown("2 cup milk")

        // A view model whose planner no screen watches still finds the planned meals.
        val unwatched = compose.activity.defaultViewModelProviderFactory.create(VaultViewModel::class.java)
        compose.runOnUiThread { unwatched.generateShoppingList(YearMonth.now()) }
        // Idling on each poll lets the view model's main-thread coroutines finish before the
        // message is read.
        compose.waitUntil(5_000) { compose.waitForIdle(); unwatched.message.value != null }
        // Two meals remain after Takeaway's deletion: Pancakes and Bread.
        assertEquals("Shopping items added from 2 planned meals", unwatched.message.value)
    }
}
