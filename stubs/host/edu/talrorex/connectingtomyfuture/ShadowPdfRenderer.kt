/*
 * Host stand-in for android.graphics.pdf.PdfRenderer and PdfRenderer.Page, which Robolectric lacks:
 * Robolectric shadows, registered in robolectric.properties, that read the document with Apache
 * PDFBox and draw its pages into the app's bitmap.
 */
package edu.talrorex.connectingtomyfuture

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    /** Throws IOException, as the platform does, when the file is no PDF. */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun close() = document.close()

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index))
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the whole page scaled to the bitmap; clip and transform are not used by the app. */
    @Implementation
    fun render(bitmap: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val image = PDFRenderer(document).renderImage(index, bitmap.width / document.getPage(index).mediaBox.width)
        val width = minOf(bitmap.width, image.width)
        val height = minOf(bitmap.height, image.height)
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Does nothing here, while the platform's close ends the page. openPage here also never throws
     * for a page left open, which the platform does.
     */
    @Implementation
    fun close() {}
}
