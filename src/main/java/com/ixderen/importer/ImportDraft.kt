/*
 * A parsed recipe awaiting review, with a source preview and warnings; install rejects it unless
 * isInstallable holds.
 */
package com.ixderen.importer

import com.ixderen.domain.Recipe

data class ImportDraft(
    val recipe: Recipe,
    val sourcePreview: String,
    val warnings: List<String> = emptyList(),
    val stagedSourcePath: String? = null
) {
    /**
     * Needs a non-blank title, a positive servings numerator, and at least one ingredient and one
     * instruction; a servings value of 0/1 blocks install.
     */
    val isInstallable: Boolean
        get() = recipe.title.isNotBlank() &&
            recipe.baseServings.numerator > 0 &&
            recipe.ingredients.isNotEmpty() &&
            recipe.instructions.isNotEmpty()
}
