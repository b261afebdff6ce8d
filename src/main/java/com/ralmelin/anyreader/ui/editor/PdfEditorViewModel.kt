/*
 * Runs an editing session for one PDF: load copies the document into a cache file and opens a
 * single PdfRenderer, showPage renders one page into a bitmap, and a list of overlay edits (white
 * masks, text boxes, ink strokes) is kept in EditorUiState. Edits live in PDF point coordinates
 * and are painted into the pages only by export, which re-renders every page as an image and
 * writes a new PdfDocument. Page display and export share the renderer, so both go through
 * renderPage under a mutex. Each undoable mutation pushes the previous edit list onto a bounded
 * stack before replacing state. Until load has set pageCount, showPage does nothing and export
 * renders no pages.
 */
package com.ralmelin.anyreader.ui.editor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/**
 * Bitmap pixels per PDF point: a 612×792 pt page renders to a 1224×1584 px bitmap, both on screen
 * and during export.
 */
private const val RENDER_SCALE = 2f

class PdfEditorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every mutation replaces the whole value with a copy(...) of the previous one.
     */
    private val _state = MutableStateFlow(EditorUiState())
    val state: StateFlow<EditorUiState> = _state

    /**
     * Set before the copy starts, so a second load of the same URI is ignored even while the first
     * is still running or after it failed.
     */
    private var loadedUri: String? = null
    /**
     * Set step by step during load and released in onCleared, which also deletes the cache copy.
     */
    private var cacheFile: File? = null
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private val rendererLock = Mutex()      // PdfRenderer allows one open page at a time
    /**
     * Ids grow with each added edit and are never reused here; selection and hitTest refer to
     * edits by id.
     */
    private var nextEditId = 1L
    /**
     * Each entry is the complete edit list as it was before one undoable change, newest last.
     */
    private val undoStack = ArrayDeque<List<PageEdit>>()
    /**
     * Pushing a 51st snapshot drops the oldest, so at most 50 steps can be undone.
     */
    private val UNDO_LIMIT = 50

    // ── Loading ────────────────────────────────────────────────────

    fun load(uri: Uri) {
        if (loadedUri == uri.toString()) return
        loadedUri = uri.toString()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val app = getApplication<Application>()
                // PdfRenderer needs a real seekable file descriptor; copy SAF streams to cache.
                val dir = File(app.cacheDir, "pdf_edit").apply { mkdirs() }
                // The name comes from the URI's hash, so reopening the same URI overwrites the
                // same cache file.
                val file = File(dir, "edit_${uri.toString().hashCode()}.pdf")
                // openInputStream may return null; the elvis then throws, and the generic catch
                // shows "Cannot open file".
                app.contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                } ?: error("Cannot open file")
                cacheFile = file
                // Read-only descriptor on the cache copy; it must stay open while the renderer is
                // in use, so it is kept in a field.
                val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                fileDescriptor = pfd
                val r = PdfRenderer(pfd)
                renderer = r
                // pageCount is published before showPage(0), because showPage returns early while
                // it is zero.
                _state.value = _state.value.copy(loading = false, pageCount = r.pageCount)
                showPage(0)
            } catch (e: SecurityException) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = "This PDF is password protected and can't be edited here"
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = e.message ?: "Couldn't open this PDF for editing"
                )
            }
        }
    }

    fun showPage(page: Int) {
        val pageCount = _state.value.pageCount
        // No document is open yet, or loading failed.
        if (pageCount == 0) return
        // Out-of-range requests are clamped: page 7 of a 5-page file becomes index 4, and -1
        // becomes 0.
        val target = page.coerceIn(0, pageCount - 1)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val (bitmap, w, h) = renderPage(target, scale = RENDER_SCALE)
                // Changing page clears the selection; the edits on other pages stay in the list.
                _state.value = _state.value.copy(
                    currentPage = target,
                    pageBitmap = bitmap,
                    pageWidthPts = w,
                    pageHeightPts = h,
                    selectedEditId = null
                )
            } catch (e: Exception) {
                // Shown 1-based; the previous page and bitmap stay on screen.
                _state.value = _state.value.copy(error = "Couldn't render page ${target + 1}")
            }
        }
    }

    /** Renders one page into a bitmap. Dimensions returned are in PDF points (72 dpi). */
    private suspend fun renderPage(page: Int, scale: Float): Triple<Bitmap, Float, Float> =
        rendererLock.withLock {
            // renderer is null until load succeeds.
            val r = renderer ?: error("Renderer closed")
            r.openPage(page).use { pdfPage ->
                val wPts = pdfPage.width.toFloat()
                val hPts = pdfPage.height.toFloat()
                // At least 1×1 px, because createBitmap rejects a zero width or height.
                val bmp = Bitmap.createBitmap(
                    (wPts * scale).toInt().coerceAtLeast(1),
                    (hPts * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                )
                // PdfRenderer draws only the page content, so the bitmap is filled white first.
                bmp.eraseColor(Color.WHITE)
                val matrix = Matrix().apply { setScale(scale, scale) }
                pdfPage.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                Triple(bmp, wPts, hPts)
            }
        }

    // ── Undo stack ─────────────────────────────────────────────────

    private fun pushUndo() {
        // Saves a reference to the current list; every mutation later builds a new list, so this
        // snapshot stays as it is.
        undoStack.addLast(_state.value.edits)
        if (undoStack.size > UNDO_LIMIT) undoStack.removeFirst()
    }

    fun undo() {
        // An empty stack means nothing to undo; canUndo turns false once the last snapshot has
        // been popped.
        val previous = undoStack.removeLastOrNull() ?: return
        _state.value = _state.value.copy(
            edits = previous,
            selectedEditId = null,
            canUndo = undoStack.isNotEmpty()
        )
    }

    // ── Edit mutations ─────────────────────────────────────────────

    fun setTool(tool: EditorTool) {
        // Switching tools always drops the selection.
        _state.value = _state.value.copy(tool = tool, selectedEditId = null)
    }

    fun addMask(rect: RectF) {
        // Snapshot first, so one undo removes exactly this mask.
        pushUndo()
        // The mask belongs to the page visible at this moment; rect is in page points.
        val edit = MaskEdit(nextEditId++, _state.value.currentPage, rect)
        _state.value = _state.value.copy(
            edits = _state.value.edits + edit,
            selectedEditId = edit.id,
            canUndo = true
        )
    }

    /**
     * x, y give the baseline start of the first line in page points; like a new mask, the text
     * becomes selected.
     */
    fun addText(x: Float, y: Float, text: String, sizePt: Float, colorArgb: Int) {
        pushUndo()
        val edit = TextEdit(nextEditId++, _state.value.currentPage, x, y, text, sizePt, colorArgb)
        _state.value = _state.value.copy(
            edits = _state.value.edits + edit,
            selectedEditId = edit.id,
            canUndo = true
        )
    }

    fun addInk(points: List<PointF>, strokeWidthPt: Float, colorArgb: Int, isHighlight: Boolean) {
        // A stroke needs at least two points; shorter input is dropped and pushes no undo entry.
        if (points.size < 2) return
        pushUndo()
        val edit = InkEdit(
            nextEditId++, _state.value.currentPage, points, strokeWidthPt, colorArgb, isHighlight
        )
        // Unlike masks and text, a new stroke is not selected.
        _state.value = _state.value.copy(
            edits = _state.value.edits + edit, canUndo = true
        )
    }

    /**
     * Passing null clears the selection.
     */
    fun selectEdit(id: Long?) {
        _state.value = _state.value.copy(selectedEditId = id)
    }

    /**
     * Pushes no undo entry of its own; call beginMove once before a drag so the whole drag undoes
     * as one step.
     */
    fun moveSelected(dx: Float, dy: Float) {
        val id = _state.value.selectedEditId ?: return
        // Mask rects are copied before offset, because RectF is mutable and undo snapshots still
        // reference the old instance.
        _state.value = _state.value.copy(
            edits = _state.value.edits.map { edit ->
                if (edit.id == id) when (edit) {
                    is MaskEdit -> edit.copy(rect = RectF(edit.rect).apply { offset(dx, dy) })
                    is TextEdit -> edit.copy(x = edit.x + dx, y = edit.y + dy)
                    is InkEdit -> edit.copy(
                        points = edit.points.map { PointF(it.x + dx, it.y + dy) }
                    )
                } else edit
            }
        )
    }

    /** Call once before a series of moveSelected calls so the whole drag undoes as one step. */
    fun beginMove() {
        pushUndo()
        _state.value = _state.value.copy(canUndo = true)
    }

    fun updateSelectedText(text: String? = null, sizePt: Float? = null, colorArgb: Int? = null) {
        // Without a selection there is no undo entry and no change.
        val id = _state.value.selectedEditId ?: return
        pushUndo()
        // A null argument keeps the current value, so a caller can change only the color; edits
        // that aren't text pass through unchanged.
        _state.value = _state.value.copy(
            edits = _state.value.edits.map { edit ->
                if (edit.id == id && edit is TextEdit) edit.copy(
                    text = text ?: edit.text,
                    sizePt = sizePt ?: edit.sizePt,
                    colorArgb = colorArgb ?: edit.colorArgb
                ) else edit
            },
            canUndo = true
        )
    }

    fun deleteSelected() {
        // The selection is cleared afterwards, because its id no longer exists.
        val id = _state.value.selectedEditId ?: return
        pushUndo()
        _state.value = _state.value.copy(
            edits = _state.value.edits.filterNot { it.id == id },
            selectedEditId = null,
            canUndo = true
        )
    }

    /** Topmost edit on the current page whose bounds contain the tap point, or null. */
    fun hitTest(x: Float, y: Float): Long? {
        // lastOrNull picks the most recently added match, which export also draws last, so it is
        // the one on top.
        val page = _state.value.currentPage
        return _state.value.edits.lastOrNull { edit ->
            edit.page == page && when (edit) {
                is MaskEdit -> edit.rect.contains(x, y)
                is TextEdit -> textBounds(edit).contains(x, y)
                is InkEdit -> inkBounds(edit).contains(x, y)
            }
        }?.id
    }

    /**
     * Approximates the box with an 8-pt margin, taking the width from the widest line and the
     * height at 1.2× size per line. For size 20, two lines and a widest line of 100: left x−8, top
     * y−20, right x+108, bottom y+48−20+8 = y+36.
     */
    fun textBounds(edit: TextEdit): RectF {
        val paint = Paint().apply { textSize = edit.sizePt }
        val lines = edit.text.split('\n')
        // Empty text still splits into one empty line, so the width is 0.
        val width = lines.maxOfOrNull { paint.measureText(it) } ?: 0f
        // Uses the same 1.2× line spacing as drawEdit.
        val height = edit.sizePt * 1.2f * lines.size
        return RectF(edit.x - 8f, edit.y - edit.sizePt, edit.x + width + 8f, edit.y + height - edit.sizePt + 8f)
    }

    private fun inkBounds(edit: InkEdit): RectF {
        // Strokes added through addInk have at least two points, and moveSelected keeps that
        // count, so minOf has values to compare.
        val minX = edit.points.minOf { it.x }
        val minY = edit.points.minOf { it.y }
        val maxX = edit.points.maxOf { it.x }
        val maxY = edit.points.maxOf { it.y }
        // A negative inset grows the box by the stroke width on every side.
        return RectF(minX, minY, maxX, maxY).apply { inset(-edit.strokeWidthPt, -edit.strokeWidthPt) }
    }

    // ── Export ─────────────────────────────────────────────────────

    fun export(outputUri: Uri) {
        // Working is published at once, before the background job starts.
        _state.value = _state.value.copy(export = ExportStatus.Working)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val app = getApplication<Application>()
                val pdf = PdfDocument()
                // The edit list is read once, so changes made during export don't reach this file.
                val edits = _state.value.edits
                for (pageIndex in 0 until _state.value.pageCount) {
                    // Each page is rendered again under rendererLock, so export waits for any
                    // on-screen render that is running.
                    val (bitmap, wPts, hPts) = renderPage(pageIndex, scale = RENDER_SCALE)
                    // Output page size is in whole points (fractions are cut off); page numbers
                    // start at 1.
                    val pageInfo = PdfDocument.PageInfo.Builder(wPts.toInt(), hPts.toInt(), pageIndex + 1).create()
                    val page = pdf.startPage(pageInfo)
                    val canvas = page.canvas
                    // Original page content first...
                    canvas.drawBitmap(bitmap, Matrix().apply {
                        // Scales the bitmap back down to point size: 612 pt / 1224 px gives 0.5.
                        setScale(wPts / bitmap.width, hPts / bitmap.height)
                    }, Paint(Paint.FILTER_BITMAP_FLAG))
                    // Only one page bitmap is held at a time.
                    bitmap.recycle()
                    // ...then edits on top so masks genuinely cover what's beneath them.
                    edits.filter { it.page == pageIndex }.forEach { drawEdit(canvas, it) }
                    pdf.finishPage(page)
                }
                // A null stream ends in Failed with "Cannot write to destination".
                app.contentResolver.openOutputStream(outputUri)?.use { out ->
                    pdf.writeTo(out)
                } ?: error("Cannot write to destination")
                pdf.close()
                _state.value = _state.value.copy(export = ExportStatus.Done)
            } catch (e: Exception) {
                // The exception message is passed to the UI, or a fallback text if there is none.
                _state.value = _state.value.copy(export = ExportStatus.Failed(e.message ?: "Export failed"))
            }
        }
    }

    /**
     * Returns the status to Idle once the UI has handled Done or Failed.
     */
    fun acknowledgeExport() {
        _state.value = _state.value.copy(export = ExportStatus.Idle)
    }

    /**
     * Draws in page points on the export canvas; masks are opaque white fills that hide the page
     * pixels beneath them.
     */
    private fun drawEdit(canvas: Canvas, edit: PageEdit) {
        when (edit) {
            is MaskEdit -> canvas.drawRect(edit.rect, Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            })
            is TextEdit -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = edit.colorArgb
                    textSize = edit.sizePt
                }
                // Line i sits at baseline y + i × 1.2 × size: with size 10, lines are drawn at y,
                // y+12 and y+24.
                edit.text.split('\n').forEachIndexed { i, line ->
                    canvas.drawText(line, edit.x, edit.y + i * edit.sizePt * 1.2f, paint)
                }
            }
            is InkEdit -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Highlights keep the chosen RGB but use alpha 90 of 255, so the content
                    // underneath stays visible.
                    color = if (edit.isHighlight) Color.argb(90, Color.red(edit.colorArgb), Color.green(edit.colorArgb), Color.blue(edit.colorArgb))
                    else edit.colorArgb
                    style = Paint.Style.STROKE
                    strokeWidth = edit.strokeWidthPt
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                canvas.drawPath(pathFrom(edit.points), paint)
            }
        }
    }

    /**
     * Closes the renderer before its descriptor, then deletes the cache copy; each step is wrapped
     * so one failure does not skip the rest.
     */
    override fun onCleared() {
        runCatching { renderer?.close() }
        runCatching { fileDescriptor?.close() }
        runCatching { cacheFile?.delete() }
    }

    companion object {
        /** Builds a smooth path through the recorded touch points (quadratic midpoints). */
        fun pathFrom(points: List<PointF>): Path {
            val path = Path()
            // An empty list gives an empty path, and a single point gives only a moveTo.
            points.firstOrNull()?.let { path.moveTo(it.x, it.y) }
            // Each point is a control point and each curve ends at the midpoint to the next one:
            // (0,0),(10,0),(10,10) give moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,10,5). The curve
            // stops at the last midpoint.
            for (i in 1 until points.size) {
                val prev = points[i - 1]
                val cur = points[i]
                path.quadTo(prev.x, prev.y, (prev.x + cur.x) / 2f, (prev.y + cur.y) / 2f)
            }
            return path
        }
    }
}
