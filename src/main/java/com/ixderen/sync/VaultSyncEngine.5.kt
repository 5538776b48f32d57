package com.ixderen.sync

import com.ixderen.data.VaultRepository
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceDocument
import java.net.URI
import java.util.Locale

internal fun Recipe.forDriveWire(): Recipe =
    copy(
        source = source.copy(
            originalUri = source.originalUri?.takeIf { isSafeDriveSourceUri(it) }
        )
    )

private fun isSafeDriveSourceUri(value: String): Boolean =
    runCatching {
        val uri = URI(value)
        val host = uri.host?.lowercase(Locale.ROOT)
        uri.scheme.equals("https", ignoreCase = true) &&
            host in setOf(
                "drive.google.com",
                "docs.google.com"
            )
    }.getOrDefault(false)

internal fun legacyObsoleteRecipeIds(recipes: List<Recipe>): List<String> =
    recipes
        .filter { recipe ->
            LEGACY_OBSOLETE_RECIPE_SIGNATURES.any { signature ->
                recipe.id == signature.id &&
                    recipe.title == signature.title &&
                    recipe.source.sha256 == signature.sourceHash
            }
        }
        .map { it.id }

// Groups recipes whose titles differ only by a leading byte-order mark and keeps the newest copy.
internal fun planRecipeTitleRepairs(recipes: List<Recipe>): List<RecipeTitleRepair> =
    recipes
        .groupBy { VaultRepository.normalize(it.title.trimStart('\uFEFF')) }
        .values
        .mapNotNull { group ->
            val needsRepair = group.any { title ->
                title.title.startsWith('\uFEFF')
            }
            if (!needsRepair) {
                return@mapNotNull null
            }
            val keeper = group.maxWith(compareBy<Recipe> { it.updatedAtEpochMillis }.thenBy { it.id })
            RecipeTitleRepair(
                replacement = keeper.copy(title = keeper.title.trimStart('\uFEFF')),
                obsoleteRecipeIds = group
                    .filter { duplicate -> duplicate.id != keeper.id }
                    .map { duplicate -> duplicate.id }
            )
        }
private data class LegacyRecipeSignature(
    val id: String,
    val title: String,
    val sourceHash: String
)

private val LEGACY_OBSOLETE_RECIPE_SIGNATURES = setOf(
    LegacyRecipeSignature(
        id = "",
        title = "Elote Seasoning (conflict copy)",
        sourceHash = ""
    ),
    LegacyRecipeSignature(
        id = "",
        title = "Classic Chicken Cordon Bleu (conflict copy)",
        sourceHash = ""
    ),
    LegacyRecipeSignature(
        id = "",
        title = "Crafting Your Ultimate Chicken Fajitas (with Breast & Thigh!)",
        sourceHash = ""
    ),
    LegacyRecipeSignature(
        id = "",
        title = "Flavorful Creamy Meatballs Over Rice (With Extra Mushrooms)",
        sourceHash = ""
    )
)
