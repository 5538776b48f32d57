/*
 * Serializable instruction step: text, optional section, and a random default id.
 */
package com.ixderen.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A missing id, when constructing or decoding, gets a fresh UUID string.
 */
@Serializable
data class InstructionStep(val id: String = UUID.randomUUID().toString(), val section: String = "", val text: String)
