/*
 * Three answers to an import matching an existing recipe.
 */
package com.ixderen.importer

enum class DuplicateChoice { REPLACE, KEEP_BOTH, CANCEL }
