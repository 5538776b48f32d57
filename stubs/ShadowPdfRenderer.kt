// Stands in for android.graphics.pdf.PdfRenderer (no working native side under Robolectric): a shadow of
// the members PdfExtractor calls, handing on to Apache PDFBox for page count, size, text and rendering.
package com.ixderen.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.content.PdfPageTextContent
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = try {
            Loader.loadPDF(bytes)
        } catch (locked: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password", locked)
        } catch (broken: IOException) {
            throw IOException("file not in PDF format or corrupted", broken)
        }
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    // Sizes are in points, as on the platform; a page turned by 90 or 270 degrees swaps them.
    private fun size(): Pair<Int, Int> = document.getPage(index).let { page ->
        val box = page.cropBox
        if (page.rotation % 180 == 0) box.width.toInt() to box.height.toInt() else box.height.toInt() to box.width.toInt()
    }

    @Implementation
    fun getWidth(): Int = size().first

    @Implementation
    fun getHeight(): Int = size().second

    @Implementation
    fun getTextContents(): List<PdfPageTextContent> {
        val text = PDFTextStripper().apply { startPage = index + 1; endPage = index + 1 }.getText(document)
        return listOfNotNull(text.trim().takeIf { it.isNotEmpty() }?.let(::PdfPageTextContent))
    }

    // Draws the page over the bitmap's pixels, scaled to the whole bitmap (the app passes no clip or
    // transform, and the render mode makes no difference here).
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val width = destination.width
        val height = destination.height
        val pixels = IntArray(width * height).also { destination.getPixels(it, 0, width, 0, 0, width, height) }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, pixels, 0, width) }
        // PDFBox clears its surface with the background colour first, so the page is drawn on a clear
        // layer of its own and that layer over the bitmap's pixels.
        val layer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        layer.createGraphics().apply {
            background = Color(0, true)
            PDFRenderer(document).renderPageToGraphics(index, this, width / getWidth().toFloat(), height / getHeight().toFloat())
            dispose()
        }
        image.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        image.getRGB(0, 0, width, height, pixels, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() {}
}
