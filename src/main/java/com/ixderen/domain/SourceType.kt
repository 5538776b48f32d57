/*
 * Lists the kinds of input a SourceDocument can come from; kotlinx serializes each by name.
 */
package com.ixderen.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SourceType {
    PASTED_TEXT,
    DOCX,
    PDF,
    GOOGLE_DOC,
    TEXT_FILE,
}
