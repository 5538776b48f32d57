/*
 * Turns a PDF into plain text and an optional cover image path. extract runs on the IO dispatcher,
 * checks the size and page limits, then reads pages in order. A page with enough embedded text
 * uses it; any other page is rendered to a bitmap and run through ML Kit Latin text recognition.
 * renderForOcr makes the bitmaps for both OCR and the cover, and saveCover writes the first page's
 * image under the app's files directory. Progress is reported once per page, before that page is
 * read.
 */
package com.ixderen.importer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class PdfExtractor(private val context: Context) {

    suspend fun extract(
        file: File,
        onProgress: (ExtractionProgress) -> Unit = {},
    ): ExtractedSource = withContext(Dispatchers.IO) {
        // The size check runs before the file is opened, so an oversized file never reaches the
        // renderer.
        if (file.length() > MAX_BYTES) throw IllegalArgumentException("PDFs must be 25 MB or smaller.")
        // One recognizer serves every page and is closed in the finally block, including when a
        // limit check throws.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    if (renderer.pageCount > MAX_PAGES) throw IllegalArgumentException("PDFs must contain $MAX_PAGES pages or fewer.")
                    val pageText = mutableListOf<String>()
                    var cover: String? = null
                    for (index in 0 until renderer.pageCount) {
                        // Checking for cancellation at each page lets a cancelled caller stop the
                        // loop between pages.
                        coroutineContext.ensureActive()
                        onProgress(ExtractionProgress(file.name, index + 1, renderer.pageCount, "Reading PDF page ${index + 1}"))
                        renderer.openPage(index).use { page ->
                            val embedded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                                // Embedded text is read only on API 35 and later. On older devices
                                // this value stays empty, so every page goes through OCR.
                                page.textContents.joinToString("\n") { it.text }
                            } else ""
                            // Pages without enough embedded text are rendered and run through OCR.
                            if (embedded.count { !it.isWhitespace() } >= MIN_EMBEDDED_CHARACTERS) {
                                pageText += embedded
                            } else {
                                // For example, a page whose embedded text has 23 non-whitespace
                                // characters is below the threshold of 24 and is rendered here.
                                val bitmap = renderForOcr(page)
                                // The OCR bitmap of page 0 also serves as the cover, so the cover
                                // render below is skipped for this page.
                                if (index == 0) cover = saveCover(file, bitmap)
                                val result = recognizer.process(InputImage.fromBitmap(bitmap, 0)).await()
                                // Blocks are ordered top to bottom, then left to right. A block
                                // without a bounding box sorts as if it were at coordinate 0.
                                pageText += result.textBlocks
                                    .sortedWith(compareBy<Text.TextBlock>({ it.boundingBox?.top ?: 0 }, { it.boundingBox?.left ?: 0 }))
                                    .joinToString("\n") { it.text }
                                bitmap.recycle()
                            }
                            // The first page still provides a cover when its text was embedded.
                            if (index == 0 && cover == null) {
                                val bitmap = renderForOcr(page, maxWidth = 1200)
                                cover = saveCover(file, bitmap)
                                bitmap.recycle()
                            }
                        }
                    }
                    // Pages are separated by blank lines. A PDF with zero pages yields empty text
                    // and a null cover.
                    ExtractedSource(pageText.joinToString("\n\n"), cover)
                }
            }
        } catch (exception: SecurityException) {
            // This reports encrypted documents with the same exception type as the limit errors.
            throw IllegalArgumentException("Password-protected PDFs are not supported.", exception)
        } finally { recognizer.close() }
    }

    private fun renderForOcr(page: PdfRenderer.Page, maxWidth: Int = 2400): Bitmap {
        // A 612 by 792 page scales by 3 to a width of 1836, which is under the 2400 cap. The
        // height keeps the aspect ratio, so it becomes 2376.
        val width = min(maxWidth, (page.width * 3f).roundToInt()).coerceAtLeast(1)
        val height = (width * (page.height.toFloat() / page.width)).roundToInt().coerceAtLeast(1)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // The bitmap is filled white first so that any area the page leaves unpainted is not
            // transparent.
            eraseColor(android.graphics.Color.WHITE)
            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }

    private fun saveCover(source: File, bitmap: Bitmap): String {
        // The path is built from the file name and byte length. A repeated import of the same file
        // therefore overwrites the earlier cover.
        val output = File(context.filesDir, "covers/${source.nameWithoutExtension}-${source.length()}.webp")
        output.parentFile?.mkdirs()
        FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.WEBP, 82, it) }
        return output.absolutePath
    }

    companion object {
        /**
         * This equals 26,214,400 bytes.
         */
        const val MAX_BYTES = 25L * 1024L * 1024L
        const val MAX_PAGES = 30
        private const val MIN_EMBEDDED_CHARACTERS = 24
    }
}
