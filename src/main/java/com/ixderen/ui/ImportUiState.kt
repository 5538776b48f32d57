/*
 * Models the import flow as sealed states: idle, processing, review, exact duplicate or error.
 */
package com.ixderen.ui

import com.ixderen.domain.Recipe
import com.ixderen.importer.ExtractionProgress
import com.ixderen.importer.ImportDraft

/**
 * Review carries the draft together with any same-title recipes, and remoteFileId stays null
 * unless one is supplied.
 */
sealed interface ImportUiState { data object Idle : ImportUiState; data class Processing(val progress: ExtractionProgress) : ImportUiState; data class Review(val draft: ImportDraft, val sameTitle: List<Recipe>, val remoteFileId: String? = null) : ImportUiState; data class ExactDuplicate(val title: String) : ImportUiState; data class Error(val title: String, val message: String) : ImportUiState }
