/*
 * Reads a .docx archive's main document XML with a pull parser and flattens it into plain text,
 * then copies out an embedded picture as a cover. The parse loop shares two pieces of state: a
 * StringBuilder for the paragraph being built, and an inText flag that is set between w:t start
 * and end tags. Finished paragraphs are trimmed, collected and joined with newlines. Work runs on
 * the IO dispatcher, and the zip stays open until both the text and the cover are done.
 */
package com.ixderen.importer

import android.content.Context
import android.util.Xml
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

class DocxExtractor(private val context: Context) {
    /**
     * Throws IllegalArgumentException when the archive has no word/document.xml entry; ZipFile
     * itself throws when the file is not a zip at all.
     */
    suspend fun extract(file: File): ExtractedSource = withContext(Dispatchers.IO) {
        ZipFile(file).use { zip ->
            val document = zip.getEntry("word/document.xml")
                ?: throw IllegalArgumentException("This Word file has no readable document content.")
            val parser = Xml.newPullParser()
            parser.setInput(zip.getInputStream(document), Charsets.UTF_8.name())
            val paragraphs = mutableListOf<String>()
            val current = StringBuilder()
            var inText = false
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    // Tags are matched by local name, since substringAfter(':') turns "w:t" into
                    // "t" and leaves an unprefixed "t" as it is.
                    XmlPullParser.START_TAG -> when (parser.name.substringAfter(':')) {
                        "t" -> inText = true
                        "tab" -> current.append('\t')
                        "br", "cr" -> current.append('\n')
                    }
                    // Text inside w:t is kept even when it is only spaces, so a run holding just a
                    // space still separates words; whitespace-only text between tags is dropped.
                    XmlPullParser.TEXT -> if (inText || parser.text.isNotBlank()) current.append(parser.text)
                    XmlPullParser.END_TAG -> when (parser.name.substringAfter(':')) {
                        "t" -> inText = false
                        "p" -> {
                            // Paragraph text is trimmed and dropped when empty, so empty
                            // paragraphs add no lines; the builder is cleared either way before
                            // the next paragraph starts.
                            current.toString().trim().takeIf(String::isNotEmpty)?.let(paragraphs::add)
                            current.clear()
                        }
                        // A finished table cell separates its text from the next cell with a tab.
                        "tc" -> paragraphs.lastOrNull()?.let { paragraphs[paragraphs.lastIndex] = "$it\t" }
                    }
                }
                event = parser.next()
            }
            // The first embedded image is copied out as the cover.
            val image = zip.entries().asSequence()
                .firstOrNull { !it.isDirectory && it.name.startsWith("word/media/") && it.name.isImage() }
            val cover = image?.let {
                // The name combines the document's base name with the entry's CRC, e.g.
                // covers/Soup-1234.png, so covers from documents with the same name but different
                // images do not overwrite each other.
                val output = File(context.filesDir, "covers/${file.nameWithoutExtension}-${it.crc}.${it.name.substringAfterLast('.', "jpg")}")
                output.parentFile?.mkdirs()
                zip.getInputStream(it).use { input -> output.outputStream().use { target -> input.copyTo(target) } }
                output.absolutePath
            }
            ExtractedSource(paragraphs.joinToString("\n"), cover)
        }
    }

    /**
     * Compares the text after the last dot case-insensitively, so photo.PNG matches, and a name
     * without a dot yields an empty extension that never matches.
     */
    private fun String.isImage() = substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "webp")
}
