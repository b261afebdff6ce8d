/*
 * Stand-in for android.graphics.pdf.PdfDocument and its Page, whose native PDF writer Robolectric
 * does not have. Each page draws into a bitmap canvas; finishing the page puts that picture on a
 * page of the same size in an Apache PDFBox document, and writeTo saves it as a real PDF.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.OutputStream

/** Bitmap pixels per PDF point, so drawn text and pictures keep some detail. */
private const val PIXELS_PER_POINT = 2f

/** Collects the finished pages in a PDFBox document. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val document = PDDocument()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        // There is no check that another page is still open, which the platform rejects with an
        // IllegalStateException.
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, null),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
        Shadow.extract<ShadowPdfDocumentPage>(page).start(pageInfo.pageWidth, pageInfo.pageHeight)
        return page
    }

    /** Adds the page, its picture stretched over its whole size in points. */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // This skips the platform's check that the page is the current page of this document,
        // which throws IllegalStateException.
        val bitmap = Shadow.extract<ShadowPdfDocumentPage>(page).finish()
        val width = page.info.pageWidth.toFloat()
        val height = page.info.pageHeight.toFloat()
        val pdPage = PDPage(PDRectangle(width, height))
        document.addPage(pdPage)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        bitmap.recycle()
        // The page is stored as one picture, so its text cannot be selected, unlike the platform's
        // vector output.
        PDPageContentStream(document, pdPage).use {
            it.drawImage(LosslessFactory.createFromImage(document, picture), 0f, 0f, width, height)
        }
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        // There is no check for an unfinished page, which the platform rejects by throwing.
        document.save(out)
    }

    @Implementation
    fun close() {
        document.close()
    }
}

/** A page drawn on a white bitmap, its canvas scaled so the callers draw in points. */
@Implements(PdfDocument.Page::class)
class ShadowPdfDocumentPage {
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null

    internal fun start(widthPts: Int, heightPts: Int) {
        val b = Bitmap.createBitmap(
            (widthPts * PIXELS_PER_POINT).toInt().coerceAtLeast(1),
            (heightPts * PIXELS_PER_POINT).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        b.eraseColor(Color.WHITE)
        bitmap = b
        canvas = Canvas(b).apply { scale(PIXELS_PER_POINT, PIXELS_PER_POINT) }
    }

    /** The page's canvas; null once the page is finished. */
    @Implementation
    fun getCanvas(): Canvas? = canvas

    internal fun finish(): Bitmap {
        canvas = null
        return bitmap!!.also { bitmap = null }
    }
}
