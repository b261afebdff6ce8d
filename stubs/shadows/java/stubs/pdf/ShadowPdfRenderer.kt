/*
 * Stand-in for the platform PDF renderer, android.graphics.pdf.PdfRenderer and its Page, whose
 * native pdfium code does not exist under Robolectric. These Robolectric shadows hand the work to
 * Apache PDFBox: the document is parsed from the given file descriptor (with or without a
 * password), pages are measured and drawn into the caller's Bitmap, and text is found with its
 * bounds. Only the members that androidx.pdf's document service and the PDF editor call are here.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.RenderParams
import android.graphics.pdf.models.PageMatchBounds
import android.os.ParcelFileDescriptor
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** PdfRenderer backed by a PDFBox document. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer

    internal lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    // Like pdfium on the device, the document is used by one caller at a time.
    internal val lock = Any()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) = open(input, null)

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) = open(input, params.password)

    private fun open(input: ParcelFileDescriptor, password: String?) {
        // Positional reads leave the descriptor's offset where it was.
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteBuffer.allocate(channel.size().toInt())
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position().toLong()) > 0) {}
        document = try {
            Loader.loadPDF(bytes.array(), password ?: "")
        } catch (e: InvalidPasswordException) {
            throw SecurityException("Password required to access document")
        } catch (e: IOException) {
            throw IOException("Unable to load the document!", e)
        }
        this.input = input
    }

    @Implementation
    protected fun getPageCount(): Int = synchronized(lock) { document.numberOfPages }

    @Implementation
    protected fun getDocumentLinearizationType(): Int = synchronized(lock) {
        if (document.document.linearizedDictionary != null) {
            PdfRenderer.DOCUMENT_LINEARIZED_TYPE_LINEARIZED
        } else {
            PdfRenderer.DOCUMENT_LINEARIZED_TYPE_NON_LINEARIZED
        }
    }

    /** As pdfium: an AcroForm dictionary makes an AcroForm, one with XFA an XFA form. */
    @Implementation
    protected fun getPdfFormType(): Int = synchronized(lock) {
        val form = document.documentCatalog.getAcroForm(null)
        when {
            form == null -> PdfRenderer.PDF_FORM_TYPE_NONE
            !form.hasXFA() -> PdfRenderer.PDF_FORM_TYPE_ACRO_FORM
            form.xfaIsDynamic() -> PdfRenderer.PDF_FORM_TYPE_XFA_FULL
            else -> PdfRenderer.PDF_FORM_TYPE_XFA_FOREGROUND
        }
    }

    /**
     * There is no range check and no check for a page left open, though the platform throws for
     * both; a bad index fails only later, in PDFBox.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType!!, index),
    )

    /** Closes the document and, as the platform does, the file descriptor it was given. */
    @Implementation
    protected fun close() {
        // There is no check for an open page or a second close, which the platform rejects with an
        // IllegalStateException.
        synchronized(lock) { document.close() }
        input.close()
    }
}

/** PdfRenderer.Page: one page of the PDFBox document, in points (1/72 inch). */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = size().first

    @Implementation
    protected fun getHeight(): Int = size().second

    // The visible (crop) box, turned with the page's rotation, as PDFBox draws it.
    private fun size(): Pair<Int, Int> = synchronized(renderer.lock) {
        val page = renderer.document.getPage(index)
        val box = page.cropBox
        if (page.rotation % 180 == 0) box.width.toInt() to box.height.toInt()
        else box.height.toInt() to box.width.toInt()
    }

    /**
     * This skips the platform's argument checks: an ARGB_8888 bitmap, a clip inside it and a known
     * render mode.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) =
        draw(destination, destClip, transform, renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

    /**
     * Only the render mode is used; the annotation flags in RenderParams are ignored.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, params: RenderParams) =
        draw(destination, destClip, transform, params.renderMode == RenderParams.RENDER_MODE_FOR_PRINT)

    /**
     * Draws the page over the bitmap's pixels. Without [transform] the page is scaled to the clip
     * (or the whole bitmap), as the platform does.
     */
    private fun draw(bitmap: Bitmap, destClip: Rect?, transform: Matrix?, print: Boolean) {
        val (pageWidth, pageHeight) = size()
        val w = bitmap.width
        val h = bitmap.height
        val clip = destClip ?: Rect(0, 0, w, h)
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        // PDFBox clears the page area with the background first: keep it transparent.
        g.background = java.awt.Color(0, true)
        g.clipRect(clip.left, clip.top, clip.width(), clip.height())
        if (transform != null) {
            val v = FloatArray(9).also(transform::getValues)
            g.transform(
                AffineTransform(
                    v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                )
            )
        } else {
            g.translate(clip.left, clip.top)
            g.scale(clip.width().toDouble() / pageWidth, clip.height().toDouble() / pageHeight)
        }
        synchronized(renderer.lock) {
            PDFRenderer(renderer.document).renderPageToGraphics(
                index, g, 1f, 1f, if (print) RenderDestination.PRINT else RenderDestination.VIEW,
            )
        }
        g.dispose()
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val base = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        base.setRGB(0, 0, w, h, pixels, 0, w)
        base.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        base.getRGB(0, 0, w, h, pixels, 0, w)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Case-insensitive search of the page text; a match gets one rectangle per line it covers,
     * and its start index in the page text.
     */
    @Implementation
    protected fun searchText(query: String): List<PageMatchBounds> {
        val (text, boxes) = synchronized(renderer.lock) { pageText() }
        val matches = mutableListOf<PageMatchBounds>()
        var start = text.indexOf(query, ignoreCase = true)
        while (query.isNotEmpty() && start >= 0) {
            val rects = mutableListOf<RectF>()
            var line: RectF? = null
            for (i in start until start + query.length) {
                val box = boxes[i]
                if (text[i] == '\n') line = null
                if (box == null) continue
                if (line == null) line = RectF(box).also { rects += it } else line.union(box)
            }
            matches += PageMatchBounds(rects, start)
            start = text.indexOf(query, start + query.length, ignoreCase = true)
        }
        return matches
    }

    /** The page's text as PDFBox reads it, with each character's box (null for separators). */
    private fun pageText(): Pair<String, List<RectF?>> {
        val text = StringBuilder()
        val boxes = mutableListOf<RectF?>()
        val stripper = object : PDFTextStripper() {
            override fun writeString(string: String, positions: List<TextPosition>) {
                for (p in positions) {
                    val box = RectF(p.xDirAdj, p.yDirAdj - p.heightDir, p.xDirAdj + p.widthDirAdj, p.yDirAdj)
                    for (c in p.unicode) {
                        text.append(c)
                        boxes += box
                    }
                }
            }

            override fun writeWordSeparator() {
                text.append(' ')
                boxes += null
            }

            override fun writeLineSeparator() {
                text.append('\n')
                boxes += null
            }
        }
        stripper.startPage = index + 1
        stripper.endPage = index + 1
        stripper.getText(renderer.document)
        return text.toString() to boxes
    }

    /**
     * Nothing is released here, whereas the platform frees the page and lets the renderer open
     * another.
     */
    @Implementation
    protected fun close() = Unit
}
