/*
 * Reads recipe text line by line with a small block state. Each cleaned, non-empty line either
 * switches the block on a heading, supplies servings, times or tags outside the steps, or is filed
 * by the current block. Lines that name a section set the label carried by the items after them.
 * The result is a Recipe draft with warnings for each missing part. ingredient, step and sectionOf
 * are also used by ingredientLines and stepLines, so the review editor splits lines the same way.
 */
package com.ixderen.importer

import com.ixderen.domain.Ingredient
import com.ixderen.domain.IngredientQuantity
import com.ixderen.domain.InstructionStep
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceDocument
import com.ixderen.domain.SourceType

/**
 * Turns recipe text into a reviewable draft.
 *
 * The first line is the title; "Serves 4", "Prep time: 10 min", "Cook: 1 hr 5 min" and "Tags: a, b"
 * lines give the numbers and tags; an "Ingredients" heading starts the ingredients, and
 * "Instructions", "Directions", "Method", "Steps" or "Preparation" the steps, one per line, numbered
 * or not; a short line ending in ':' starts a section. Without headings, lines opening with a
 * quantity or bullet are ingredients and numbered lines are steps.
 */
object RecipeTextParser {
    /**
     * Alternatives are ordered longest first, so "1 1/2" is taken whole and not as "1".
     */
    private const val NUMBER = """\d+\s+\d+/\d+|\d+/\d+|\d*\s*[½⅓⅔¼¾⅕⅖⅗⅘⅙⅚⅛⅜⅝⅞]|\d*\.\d+|\d+"""
    /**
     * Captures a run of number and unit pieces, so all of "1 hr 5 min" reaches minutes().
     */
    private const val DURATION = """((?:\d+\s*(?:hours?|hrs?|h|minutes?|mins?|m)?\b\s*(?:and\s+)?)+)"""
    private val options = setOf(RegexOption.IGNORE_CASE)
    /**
     * Reads a range such as "2-3 cups" or "2 to 3 cups" as groups "2" and "3". The lookahead also
     * allows a letter right after the number, so "2cups" counts.
     */
    private val quantityAtStart = Regex("""^($NUMBER)(?:\s*(?:-|–|—|to)\s*($NUMBER))?(?=[\s,]|[a-zA-Z]|$)""")
    /**
     * Word quantities such as "a pinch of" or "couple"; a following "of" is consumed with them.
     */
    private val textQuantityAtStart = Regex("""^((?:an?\s+)?(?:pinch|dash|handful|splash|few|couple|little))\b(?:\s+of\b)?""", options)
    /**
     * Only a word found in units (lowercased) is kept as a unit; any other word stays in the name.
     */
    private val unitAtStart = Regex("""^([a-zA-Z]+)\.?(?=[\s,]|$)""")
    private val units = ("cup cups c tablespoon tablespoons tbsp tbsps tbs tbl teaspoon teaspoons tsp tsps ounce ounces oz " +
        "pound pounds lb lbs gram grams g kilogram kilograms kg milliliter milliliters millilitre millilitres ml " +
        "liter liters litre litres l pint pints quart quarts qt gallon gallons clove cloves can cans package " +
        "packages pkg stick sticks slice slices pinch pinches dash dashes bunch bunches sprig sprigs piece pieces " +
        "jar jars bottle bottles head heads stalk stalks").split(' ').toSet()
    private val bullet = Regex("""^[-*•·▪◦‣●○]\s*""")
    /**
     * Matches "Step 2:" or "3." and "3)". The (?!\d) keeps "1.5 cups" from reading as step 1.
     */
    private val stepNumber = Regex("""^(?:step\s*\d+\s*[.):-]?|\d+\s*[.):](?!\d))\s*""", options)
    private val ingredientsHeading = Regex("""^(?:ingredients?|what you(?:'ll| will)? need|you will need)\s*:?$""", options)
    private val stepsHeading = Regex("""^(?:instructions?|directions?|method|steps?|preparation|how to make(?: it)?)\s*:?$""", options)
    private val notesHeading = Regex("""^(?:notes?|tips?)\s*:?$""", options)
    /**
     * "Serves 4" fills group 1, "4 servings" fills group 2, and the code reads whichever is not
     * empty.
     */
    private val servingsPattern = Regex("""\b(?:serves|servings?|yields?|makes|portions?)\b\s*:?\s*($NUMBER)|($NUMBER)\s*(?:servings|portions)\b""", options)
    private val prepPattern = Regex("""\bprep(?:aration)?(?:\s*time)?\s*:?\s*$DURATION""", options)
    private val cookPattern = Regex("""\b(?:cook(?:ing)?|bake|baking)(?:\s*time)?\s*:?\s*$DURATION""", options)
    /**
     * Anchored at line start and never stored. It only keeps "Total time" lines out of the
     * description and lists.
     */
    private val totalPattern = Regex("""^total(?:\s*time)?\s*:?\s*$DURATION""", options)
    private val tagsPattern = Regex("""^(?:tags?|categor(?:y|ies)|keywords?)\s*:\s*(.*)$""", options)

    fun parse(
        text: String,
        sourceType: SourceType,
        displayTitle: String,
        sourceHash: String,
        sourceRemoteId: String? = null,
        sourceUri: String? = null,
        sourceStoragePath: String? = null,
        coverImagePath: String? = null,
    ): ImportDraft {
        var title: String? = null
        var servings: Rational? = null
        var prep: Int? = null
        var cook: Int? = null
        val tags = linkedSetOf<String>()
        val description = mutableListOf<String>()
        val notes = mutableListOf<String>()
        val ingredients = mutableListOf<Ingredient>()
        val steps = mutableListOf<InstructionStep>()
        var block = Block.HEADER
        var section = ""
        // Each line is cleaned before filtering, so a line holding only "#" or "****" is skipped.
        for (line in text.lines().map(::clean).filter(String::isNotEmpty)) {
            val heading = when {
                ingredientsHeading.matches(line) -> Block.INGREDIENTS
                stepsHeading.matches(line) -> Block.STEPS
                notesHeading.matches(line) -> Block.NOTES
                else -> null
            }
            if (heading != null) {
                block = heading
                section = ""
                continue
            }
            // Times, servings and tags are read anywhere but in the steps, where "Bake 20 minutes" is a step.
            if (block != Block.STEPS) {
                // Each let returns Unit, so any match counts even when parsing its number failed.
                // The first value found wins through the ?: checks.
                val found = listOfNotNull(
                    servingsPattern.find(line)?.let { servings = servings ?: Rational.parse(it.groupValues[1].ifEmpty { it.groupValues[2] }) },
                    prepPattern.find(line)?.let { prep = prep ?: minutes(it.groupValues[1]) },
                    cookPattern.find(line)?.let { cook = cook ?: minutes(it.groupValues[1]) },
                    totalPattern.find(line),
                    tagsPattern.find(line)?.let { match -> tags += match.groupValues[1].split(',', ';').map { it.trim().removePrefix("#") }.filter(String::isNotEmpty) },
                )
                // A matched line is consumed. "This makes 2 loaves" sets servings to 2 and never
                // reaches the description or the title.
                if (found.isNotEmpty()) continue
            }
            when (block) {
                Block.HEADER -> when {
                    // The first line left after headings and matched lines becomes the title.
                    title == null -> title = line
                    // Before any heading, numbered lines are tested before ingredients, so "2)
                    // Mix" is a step, not 2 of something.
                    stepNumber.containsMatchIn(line) -> steps += step(line, section)
                    bullet.containsMatchIn(line) || quantityAtStart.containsMatchIn(line) -> ingredients += ingredient(line, section)
                    else -> description += line
                }
                // In the ingredient block, a section line changes the label and adds no
                // ingredient.
                Block.INGREDIENTS -> sectionOf(line)?.let { section = it } ?: run { ingredients += ingredient(line, section) }
                Block.STEPS -> sectionOf(line)?.let { section = it } ?: run { steps += step(line, section) }
                Block.NOTES -> notes += line
            }
        }
        // Servings of zero or below count as missing, so they produce the warning and the draft
        // gets ZERO.
        val baseServings = servings?.takeIf { it.numerator > 0 }
        val warnings = buildList {
            if (title == null) add("No title found; the file name is used.")
            if (baseServings == null) add("No servings found; enter how many it serves.")
            if (ingredients.isEmpty()) add("No ingredients found.")
            if (steps.isEmpty()) add("No steps found.")
        }
        val recipe = Recipe(
            title = title ?: displayTitle.substringBeforeLast('.'),
            description = description.joinToString("\n"),
            baseServings = baseServings ?: Rational.ZERO,
            prepMinutes = prep,
            cookMinutes = cook,
            ingredients = ingredients,
            instructions = steps,
            tags = tags,
            notes = notes.joinToString("\n"),
            coverImagePath = coverImagePath,
            source = SourceDocument(
                type = sourceType,
                displayName = displayTitle,
                sha256 = sourceHash,
                remoteFileId = sourceRemoteId,
                originalUri = sourceUri,
                rawText = text,
                localCopyPath = sourceStoragePath,
            ),
        )
        return ImportDraft(recipe, text, warnings, sourceStoragePath)
    }

    /** Ingredient lines as the review editor holds them; a line such as "For the sauce:" starts a section. */
    fun ingredientLines(text: String): List<Ingredient> = sectioned(text, ::ingredient)

    /** Step lines as the review editor holds them, numbered or not, with the same section lines. */
    fun stepLines(text: String): List<InstructionStep> = sectioned(text, ::step)

    /** "1 1/2 cups flour, sifted": quantity (exact, range or words), unit, name and, after a comma, preparation. */
    fun ingredient(line: String, section: String = ""): Ingredient {
        // "1 1/2 cups flour, sifted" gives Exact(3/2), unit "cups", name "flour" and preparation
        // "sifted".
        var rest = line.trim().replaceFirst(bullet, "")
        val quantity = quantityAtStart.find(rest)?.let { match ->
            rest = rest.substring(match.range.last + 1).trim()
            val first = Rational.parse(match.groupValues[1])
            val second = match.groupValues[2].takeIf(String::isNotEmpty)?.let(Rational::parse)
            when {
                // A number that does not parse, such as "1/0", is kept as its text.
                first == null -> IngredientQuantity.Text(match.value.trim())
                second != null -> IngredientQuantity.Range(first, second)
                else -> IngredientQuantity.Exact(first)
            }
        } ?: textQuantityAtStart.find(rest)?.let { match ->
            rest = rest.substring(match.range.last + 1).trim()
            IngredientQuantity.Text(match.groupValues[1])
        }
        var unit = ""
        if (quantity != null) {
            // A unit is looked for only after a quantity. "2 eggs" keeps unit "" and name "eggs".
            unitAtStart.find(rest)?.takeIf { it.groupValues[1].lowercase() in units }?.let { match ->
                unit = match.groupValues[1]
                rest = rest.substring(match.range.last + 1).trim()
            }
            // Drops the "of" in "2 cups of milk", which the unit step leaves in front of the name.
            rest = rest.removePrefix("of ").trim()
        }
        val name = rest.substringBefore(',').trim()
        return Ingredient(
            section = section,
            quantity = quantity,
            unit = unit,
            name = name.ifEmpty { line.trim() },
            preparation = rest.substringAfter(',', "").trim(),
            originalText = line.trim(),
        )
    }

    /**
     * The bullet is removed before the number, so "- Step 1: Mix" becomes "Mix".
     */
    fun step(line: String, section: String = ""): InstructionStep =
        InstructionStep(section = section, text = line.trim().replaceFirst(bullet, "").replaceFirst(stepNumber, "").trim())

    /** A short line ending in ':' that doesn't open with a quantity names a section. */
    fun sectionOf(line: String): String? = line.trim().takeIf {
        // The length limit counts the colon. "2 tbsp:" is excluded because it opens with a
        // quantity.
        it.endsWith(':') && it.length <= 50 && !quantityAtStart.containsMatchIn(it)
    }?.removeSuffix(":")?.trim()

    /**
     * Section lines give no item of their own, but they label every item after them until the next
     * section line.
     */
    private fun <T> sectioned(text: String, item: (String, String) -> T): List<T> {
        var section = ""
        return text.lines().map(::clean).filter(String::isNotEmpty).mapNotNull { line ->
            val header = sectionOf(line)
            if (header != null) section = header
            if (header != null) null else item(line, section)
        }
    }

    // Markdown heading marks and bold around a whole line are dropped.
    private fun clean(line: String) = line.trim().replaceFirst(Regex("""^#+\s*"""), "").removeSurrounding("**").trim()

    // "1 hr 5 min" is 65; a number without a unit counts as minutes.
    private fun minutes(text: String): Int? = Regex("""(\d+)\s*(hours?|hrs?|h|minutes?|mins?|m)?\b""", options).findAll(text)
        .map { it.groupValues[1].toInt() * if (it.groupValues[2].startsWith("h", ignoreCase = true)) 60 else 1 }
        .reduceOrNull(Int::plus)

    /**
     * HEADER covers the lines before the first heading, where ingredients and steps are told apart
     * by their shape.
     */
    private enum class Block { HEADER, INGREDIENTS, STEPS, NOTES }
}
