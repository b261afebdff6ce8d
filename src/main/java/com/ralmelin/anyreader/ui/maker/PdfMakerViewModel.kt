/*
 * Holds one multi-page layout document of text, image, shape and table elements in a single
 * StateFlow, and replaces the whole state through copy() on every edit. Editing methods snapshot
 * the element list and page count onto a 50-deep undo stack before they change anything. Image
 * pixels live in a separate id-keyed bitmap map that elements only reference. drawElement renders
 * any element onto a Canvas, and the PDF export, PNG export and on-screen drawing all feed it.
 * Projects round-trip through a ZIP via ProjectStore, and either init or openProject must run
 * first; only the first of them takes effect.
 */
package com.ralmelin.anyreader.ui.maker

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.anyreader.ui.editor.ExportStatus
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Largest image dimension in pixels.
 */
private const val MAX_IMAGE_DIM = 2048

/**
 * AndroidViewModel supplies getApplication(), whose content resolver backs every file read and
 * write here. Jobs launched in viewModelScope are cancelled when the ViewModel is cleared.
 */
class PdfMakerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every mutation reads the current value and writes back a copy, so each edit stays a
     * read-modify-write of one immutable snapshot.
     */
    private val _state = MutableStateFlow(MakerUiState())
    val state: StateFlow<MakerUiState> = _state

    /**
     * Source of element ids, which selection, hit-testing and editing match on. It only grows, and
     * openProject moves it past the largest loaded id.
     */
    private var nextId = 1L
    // Each step keeps the elements with the page count they were on.
    private val undoStack = ArrayDeque<Pair<List<MakerElement>, Int>>()
    /**
     * Filled only by undo(). pushUndo() empties it, so any new edit discards the redo branch.
     */
    private val redoStack = ArrayDeque<Pair<List<MakerElement>, Int>>()

    // imageId -> bitmap, kept outside the elements list.
    private val bitmaps = HashMap<String, Bitmap>()

    /**
     * Set by whichever of init or openProject runs first. Any later call to either is ignored for
     * the life of this ViewModel.
     */
    private var initialized = false

    /**
     * Returns null for an unknown id. drawElement skips an image whose bitmap is missing rather
     * than failing.
     */
    fun bitmapFor(imageId: String): Bitmap? = bitmaps[imageId]

    /**
     * Sets up a new document. Only the first call to [init] or [openProject]
     * on this ViewModel has any effect.
     */
    fun init(pageWidthPts: Float, pageHeightPts: Float, title: String, template: MakerTemplate) {
        // The flag is set before any work, so even a call that fails later still blocks
        // re-initialization.
        if (initialized) return
        initialized = true
        // The state is built fresh instead of copied, so the undo flags, selection and page count
        // start at their defaults.
        _state.value = MakerUiState(
            title = title.ifBlank { "Untitled" },
            pageWidthPts = pageWidthPts,
            pageHeightPts = pageHeightPts,
        )
        // The template runs after the state is set because it reads the page size from _state.
        if (template == MakerTemplate.IDENTITY) applyIdentityTemplate()
    }

    /** Reopen a saved project (ZIP: project.json + images/<id>.png). */
    fun openProject(uri: Uri) {
        if (initialized) return
        initialized = true
        // Working status is shown while the archive loads. It ends as either a fully replaced
        // state or a Failed status.
        _state.value = _state.value.copy(export = ExportStatus.Working)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Decoded bitmaps go into this local map and are merged into bitmaps only after
                // the JSON parses. A malformed archive therefore leaves the bitmap map unchanged.
                val images = HashMap<String, Bitmap>()
                var jsonText: String? = null

                (getApplication<Application>().contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Cannot open project")).use { inStream ->
                    ZipInputStream(inStream).use { zip ->
                        var entry = zip.nextEntry
                        // Entries are read in archive order. Any name other than project.json or
                        // the images/ prefix, including the marker written by saveProject, is
                        // skipped.
                        while (entry != null) {
                            when {
                                entry.name == "project.json" -> {
                                    // If the archive held several project.json entries, the last
                                    // one read would win.
                                    jsonText = zip.readBytes().toString(Charsets.UTF_8)
                                }
                                entry.name.startsWith("images/") -> {
                                    // The image id is the entry name minus its folder and
                                    // extension, so "images/abc.png" becomes "abc". This matches
                                    // the ImageElement.imageId written by saveProject.
                                    val id = entry.name.removePrefix("images/").removeSuffix(".png")
                                    val bytes = zip.readBytes()
                                    val bmp = decodeDownsampled(bytes)
                                    // Undecodable images are dropped silently. Elements that
                                    // reference them still load but draw nothing.
                                    if (bmp != null) images[id] = bmp
                                }
                            }
                            zip.closeEntry()
                            entry = zip.nextEntry
                        }
                    }
                }
                // An archive with no project.json fails here, after all entries have been read.
                val json = jsonText ?: throw IllegalStateException("Not an AnyReader project")
                val doc = ProjectStore.decode(json)
                bitmaps.putAll(images)
                // Elements for which ProjectStore.toElement yields null are left out of the
                // document.
                val elements = doc.elements.mapNotNull { ProjectStore.toElement(it) }
                // IDs must continue past the largest one we loaded.
                nextId = (elements.maxOfOrNull { it.id } ?: 0L) + 1L
                // pageCount is forced to at least 1, so the clamp in showPage, undo and redo
                // always has a non-empty range.
                _state.value = MakerUiState(
                    title = doc.title,
                    pageWidthPts = doc.pageWidthPts,
                    pageHeightPts = doc.pageHeightPts,
                    pageBackgroundArgb = doc.pageBackgroundArgb,
                    pageCount = doc.pageCount.coerceAtLeast(1),
                    elements = elements,
                )
            } catch (t: Exception) {
                // On failure the earlier state is kept apart from the error status. Because
                // initialized is already true, another openProject call on this ViewModel does
                // nothing.
                _state.value = _state.value.copy(
                    export = ExportStatus.Failed(t.message ?: "Couldn't open project"),
                )
            }
        }
    }

    /** Balanced identity starter: name block + sub line + divider rule. */
    private fun applyIdentityTemplate() {
        // All three template elements are placed as fractions of the page size, so they scale with
        // any page format.
        val s = _state.value
        val w = s.pageWidthPts
        val h = s.pageHeightPts
        // On a 600 by 800 pt page, the name box starts at x 60, y 128 and is 480 wide, with the
        // text centered inside that width.
        val name = TextElement(
            id = nextId++, page = 0,
            x = w * 0.1f, y = h * 0.16f,
            text = "Your Name", sizePt = 30f, colorArgb = 0xFF212121.toInt(),
            bold = true, italic = false, underline = false,
            align = MakerTextAlign.CENTER, widthPt = w * 0.8f,
            family = MakerFontFamily.SERIF,
        )
        // The subtitle shares the name's x and width, so both lines center on the same axis 8% of
        // the page height lower.
        val sub = TextElement(
            id = nextId++, page = 0,
            x = w * 0.1f, y = h * 0.24f,
            text = "Title • Company • Contact", sizePt = 14f,
            colorArgb = 0xFF616161.toInt(),
            bold = false, italic = false, underline = false,
            align = MakerTextAlign.CENTER, widthPt = w * 0.8f,
            family = MakerFontFamily.SANS,
        )
        // A LINE with zero height draws as a horizontal rule from (x, y) to (x + width, y).
        val rule = ShapeElement(
            id = nextId++, page = 0,
            x = w * 0.1f, y = h * 0.3f,
            widthPt = w * 0.8f, heightPt = 0f, shape = MakerShape.LINE,
            fillArgb = 0, strokeArgb = 0xFF9E9E9E.toInt(), strokeWidthPt = 1.5f,
        )
        // No undo step is recorded, so the template is the document's base state. dirty marks it
        // as unsaved.
        _state.value = s.copy(elements = listOf(name, sub, rule), dirty = true)
    }

    fun setPageBackground(argb: Int) {
        // This sets dirty but does not call pushUndo, so a background change is not part of the
        // undo history.
        _state.value = _state.value.copy(pageBackgroundArgb = argb, dirty = true)
    }

    // ── History ──

    private fun pushUndo() {
        // Each edit builds new lists with map, plus or filterNot rather than mutating them, so a
        // stored reference stays a valid snapshot.
        undoStack.addLast(_state.value.elements to _state.value.pageCount)
        // The stack is capped at 50 steps, and the oldest snapshot is discarded first.
        if (undoStack.size > 50) undoStack.removeFirst()
        redoStack.clear()
        // canUndo is not set here. Every caller sets canUndo = true after its own change.
        _state.value = _state.value.copy(canRedo = false, dirty = true)
    }

    fun undo() {
        // An empty stack makes undo a no-op.
        val (prev, pages) = undoStack.removeLastOrNull() ?: return
        val s = _state.value
        // The present state moves onto the redo stack before the snapshot is restored, so redo can
        // return to it.
        redoStack.addLast(s.elements to s.pageCount)
        // Viewing page 3 of 4 and undoing back to 2 pages shows page 1. Selection is cleared
        // because the selected id may not exist in the restored list.
        _state.value = s.copy(
            elements = prev, pageCount = pages, currentPage = s.currentPage.coerceAtMost(pages - 1),
            selectedId = null, cellSelection = null,
            canUndo = undoStack.isNotEmpty(), canRedo = true,
        )
    }

    fun redo() {
        // This mirrors undo(), moving the present state back onto the undo stack.
        val (next, pages) = redoStack.removeLastOrNull() ?: return
        val s = _state.value
        undoStack.addLast(s.elements to s.pageCount)
        _state.value = s.copy(
            elements = next, pageCount = pages, currentPage = s.currentPage.coerceAtMost(pages - 1),
            selectedId = null, cellSelection = null,
            canUndo = true, canRedo = redoStack.isNotEmpty(),
        )
    }

    /**
     * Records one undo step before a continuous gesture (move/resize), which
     * do not record history themselves.
     */
    fun beginGesture() {
        // moveSelected and resizeSelected change the state without history, so this one snapshot
        // covers a whole drag. Undo then jumps back to where the gesture began.
        pushUndo()
        _state.value = _state.value.copy(canUndo = true)
    }

    // ── Adding elements ──

    fun addText(text: String, sizePt: Float, colorArgb: Int, bold: Boolean, italic: Boolean, family: MakerFontFamily) {
        // The snapshot is taken before the element is added, so undo removes it again.
        pushUndo()
        val s = _state.value
        // New text lands 12% from the left and 40% down on the page being viewed.
        val el = TextElement(
            id = nextId++, page = s.currentPage,
            x = s.pageWidthPts * 0.12f, y = s.pageHeightPts * 0.4f,
            text = text, sizePt = sizePt, colorArgb = colorArgb,
            bold = bold, italic = italic, family = family,
        )
        commitNew(el)
    }

    fun addImage(uri: Uri) {
        // Decoding runs off the main thread; the document changes on it, as with every other edit.
        viewModelScope.launch {
            // If decoding fails, nothing is added and no undo step is recorded.
            val bmp = withContext(Dispatchers.IO) { decodeDownsampled(uri) } ?: return@launch
            // The bitmap key is a random UUID, independent of the element id. saveProject stores
            // it as images/<uuid>.png.
            val id = UUID.randomUUID().toString()
            // The bitmap stays in the map after undo removes the element, so redo still finds it.
            bitmaps[id] = bmp

            pushUndo()
            val s = _state.value
            // The width is 60% of the page and the height follows the aspect ratio. On a 600 by
            // 800 page, a 1000 by 500 image gives a width of 360, a scale of 0.36 and a height of
            // 180.
            val targetW = s.pageWidthPts * 0.6f
            val scale = targetW / bmp.width
            val targetH = bmp.height * scale
            // With those numbers, x = (600 - 360) / 2 = 120 and y = (800 - 180) / 2.5 = 248, a
            // little above vertical center.
            val el = ImageElement(
                id = nextId++, page = s.currentPage,
                x = (s.pageWidthPts - targetW) / 2f,
                y = (s.pageHeightPts - targetH) / 2.5f,
                widthPt = targetW, heightPt = targetH.coerceAtMost(s.pageHeightPts * 0.8f),
                imageId = id,
            )
            commitNew(el)
        }
    }

    fun addShape(shape: MakerShape) {
        pushUndo()
        val s = _state.value
        val w = s.pageWidthPts * 0.45f
        // LINE and ARROW get zero height, so they start out horizontal across 45% of the page
        // width.
        val h = if (shape == MakerShape.LINE || shape == MakerShape.ARROW) 0f else s.pageHeightPts * 0.18f
        val el = ShapeElement(
            id = nextId++, page = s.currentPage,
            x = (s.pageWidthPts - w) / 2f, y = s.pageHeightPts * 0.35f,
            widthPt = w, heightPt = h, shape = shape,
            fillArgb = 0,
            strokeArgb = 0xFF212121.toInt(), strokeWidthPt = 2f,
        )
        commitNew(el)
    }

    fun addTable(rows: Int, cols: Int, fontSizePt: Float, colorArgb: Int) {
        pushUndo()
        val s = _state.value
        // The table spans 80% of the page width split evenly. On a 600 pt page with 4 columns and
        // 12 pt text, each cell is 120 wide and 26.4 high, and x = 60.
        val totalW = s.pageWidthPts * 0.8f
        val cellW = totalW / cols.toFloat()
        val cellH = fontSizePt * 2.2f
        val el = TableElement(
            id = nextId++, page = s.currentPage,
            x = (s.pageWidthPts - totalW) / 2f,
            y = s.pageHeightPts * 0.3f,
            cells = List(rows) { List(cols) { Cell() } },
            colWidths = List(cols) { cellW },
            rowHeights = List(rows) { cellH },
            fontSizePt = fontSizePt, gridColorArgb = colorArgb,
        )
        commitNew(el)
    }

    /**
     * Callers must call pushUndo() first. This only appends the element, selects it and clears any
     * cell range.
     */
    private fun commitNew(el: MakerElement) {
        val s = _state.value
        _state.value = s.copy(
            elements = s.elements + el,
            selectedId = el.id,
            cellSelection = null,
            canUndo = true,
        )
    }

    // ── Selection + direct manipulation ──

    fun select(id: Long?) { _state.value = _state.value.copy(selectedId = id, cellSelection = null) }

    /**
     * With no selection this does nothing. It records no history, so callers decide whether to
     * push an undo step.
     */
    private fun mapSelected(transform: (MakerElement) -> MakerElement) {
        val s = _state.value
        val id = s.selectedId ?: return
        _state.value = s.copy(elements = s.elements.map { if (it.id == id) transform(it) else it })
    }

    /**
     * Each table operation becomes exactly one undo step. Elements that are not tables pass
     * through unchanged.
     */
    private fun mapSelectedTable(transform: (TableElement) -> TableElement) {
        pushUndo()
        mapSelected { if (it is TableElement) transform(it) else it }
        _state.value = _state.value.copy(canUndo = true)
    }

    /**
     * The range methods resolve the table from the element selection, not from the tableId stored
     * in the cell range.
     */
    private fun selectedTable(): TableElement? =
        _state.value.elements.firstOrNull { it.id == _state.value.selectedId } as? TableElement

    /**
     * Nothing is recorded here; beginGesture() takes the undo step for the whole drag.
     */
    fun moveSelected(dx: Float, dy: Float) {
        val s = _state.value
        val id = s.selectedId ?: return
        _state.value = s.copy(elements = s.elements.map {
            if (it.id != id) it else {
                val rbounds = bounds(it)
                // The clamp keeps at least 24 pt of the element on the page. A 100 wide element on
                // a 600 wide page may have x from -76 to 576.
                val nx = (it.x + dx).coerceIn(-rbounds.width() + 24f, s.pageWidthPts - 24f)
                val ny = (it.y + dy).coerceIn(-rbounds.height() + 24f, s.pageHeightPts - 24f)
                when (it) {
                    is TextElement -> it.copy(x = nx, y = ny)
                    is ImageElement -> it.copy(x = nx, y = ny)
                    is ShapeElement -> it.copy(x = nx, y = ny)
                    is TableElement -> it.copy(x = nx, y = ny)
                }
            }
        })
    }

    fun resizeSelected(dWidth: Float, dHeight: Float) {
        val s = _state.value
        mapSelected { el -> when (el) {
            is ImageElement -> {
                // Images keep their aspect ratio and only dWidth is used. A 200 by 100 image with
                // dWidth 40 becomes 240 by 120, and the width is clamped to 24 through twice the
                // page width.
                val ratio = el.heightPt / el.widthPt
                val nw = (el.widthPt + dWidth).coerceIn(24f, s.pageWidthPts * 2f)
                // Shapes keep at least 8 pt width and non-negative height. Text with widthPt 0
                // (auto width) starts from its measured width, then has a 40 pt minimum. Tables
                // are left unchanged.
                el.copy(widthPt = nw, heightPt = nw * ratio)
            }
            is ShapeElement -> el.copy(widthPt = (el.widthPt + dWidth).coerceAtLeast(8f), heightPt = (el.heightPt + dHeight).coerceAtLeast(0f))
            is TextElement -> el.copy(widthPt = ((if (el.widthPt > 0f) el.widthPt else bounds(el).width()) + dWidth).coerceAtLeast(40f))
            else -> el
        } }
    }

    // ── Property edits (each one undoable) ──

    fun updateSelectedText(text: String? = null, sizePt: Float? = null, colorArgb: Int? = null,
                           bold: Boolean? = null, italic: Boolean? = null, underline: Boolean? = null,
                           align: MakerTextAlign? = null, family: MakerFontFamily? = null) {
        // Any property edit is one undo step, taken even when every argument is null.
        pushUndo()
        // A null argument keeps the element's current value, so a caller passes only the fields it
        // changes.
        mapSelected { el -> if (el !is TextElement) el else el.copy(
            text = text ?: el.text, sizePt = sizePt ?: el.sizePt, colorArgb = colorArgb ?: el.colorArgb,
            bold = bold ?: el.bold, italic = italic ?: el.italic, underline = underline ?: el.underline,
            align = align ?: el.align, family = family ?: el.family,
        ) }
        _state.value = _state.value.copy(canUndo = true)
    }

    fun updateSelectedImage(opacity: Float? = null, cornerRadiusPt: Float? = null,
                            borderWidthPt: Float? = null, borderColorArgb: Int? = null) {
        pushUndo()
        mapSelected { el -> if (el !is ImageElement) el else el.copy(
            opacity = opacity ?: el.opacity, cornerRadiusPt = cornerRadiusPt ?: el.cornerRadiusPt,
            borderWidthPt = borderWidthPt ?: el.borderWidthPt, borderColorArgb = borderColorArgb ?: el.borderColorArgb,
        ) }
        _state.value = _state.value.copy(canUndo = true)
    }

    fun updateSelectedShape(fillArgb: Int? = null, strokeArgb: Int? = null, strokeWidthPt: Float? = null) {
        pushUndo()
        mapSelected { el -> if (el !is ShapeElement) el else el.copy(
            fillArgb = fillArgb ?: el.fillArgb, strokeArgb = strokeArgb ?: el.strokeArgb,
            strokeWidthPt = strokeWidthPt ?: el.strokeWidthPt,
        ) }
        _state.value = _state.value.copy(canUndo = true)
    }

    // ── Table structure ──

    fun setTableFont(sizePt: Float) = mapSelectedTable { it.copy(fontSizePt = sizePt) }
    /**
     * Like setTableFont, this changes one table property as a single undo step.
     */
    fun setTableGridColor(argb: Int) = mapSelectedTable { it.copy(gridColorArgb = argb) }

    /**
     * The new row is as high as addTable makes rows, the font size times 2.2.
     */
    fun tableAddRow() = mapSelectedTable { t ->
        t.copy(cells = t.cells + listOf(List(t.cols) { Cell() }), rowHeights = t.rowHeights + t.fontSizePt * 2.2f)
    }

    /**
     * The whole table is unmerged before the last row is dropped, so no span can point past the
     * table. A table never goes below one row.
     */
    fun tableRemoveRow() = mapSelectedTable { t ->
        if (t.rows <= 1) t else unmerge(t).let { u ->
            u.copy(cells = u.cells.dropLast(1), rowHeights = u.rowHeights.dropLast(1))
        }
    }

    /**
     * The new column's width is totalWidth divided by the column count before the add. Existing
     * columns keep their widths and the table grows wider.
     */
    fun tableAddCol() = mapSelectedTable { t ->
        t.copy(cells = t.cells.map { it + Cell() }, colWidths = t.colWidths + (t.totalWidth / t.cols))
    }

    /**
     * Like row removal, this unmerges first and keeps at least one column.
     */
    fun tableRemoveCol() = mapSelectedTable { t ->
        if (t.cols <= 1) t else unmerge(t).let { u ->
            u.copy(cells = u.cells.map { it.dropLast(1) }, colWidths = u.colWidths.dropLast(1))
        }
    }

    /** Structural changes demote merges so we never leave dangling spans/covered cells. */
    private fun unmerge(t: TableElement) = t.copy(
        cells = t.cells.map { row -> row.map { it.copy(rowSpan = 1, colSpan = 1, covered = false) } }
    )

    /**
     * An out-of-range column index leaves the table unchanged. Widths below 16 pt are raised to
     * 16.
     */
    fun setColumnWidth(col: Int, width: Float) = mapSelectedTable { t ->
        if (col !in t.colWidths.indices) t else t.copy(colWidths = t.colWidths.mapIndexed { i, w -> if (i == col) width.coerceAtLeast(16f) else w })
    }

    /**
     * Same rule as setColumnWidth: unknown rows are ignored and the minimum height is 16 pt.
     */
    fun setRowHeight(row: Int, height: Float) = mapSelectedTable { t ->
        if (row !in t.rowHeights.indices) t else t.copy(rowHeights = t.rowHeights.mapIndexed { i, h -> if (i == row) height.coerceAtLeast(16f) else h })
    }

    // ── Cell selection + editing ──

    /** Starts a single-cell range in the given table. */
    fun selectCell(tableId: Long, r: Int, c: Int) {
        // Both corners of the range start on (r, c), which makes the range a single cell.
        _state.value = _state.value.copy(cellSelection = CellSelection(tableId, r, c, r, c))
    }

    /**
     * Only the moving corner (r1, c1) changes, so a drag up or left leaves r1 and c1 smaller than
     * r0 and c0. Merge and split work through top, left, bottom and right.
     */
    fun extendCellSelection(r: Int, c: Int) {
        val cur = _state.value.cellSelection ?: return
        _state.value = _state.value.copy(cellSelection = cur.copy(r1 = r, c1 = c))
    }

    fun clearCellSelection() {
        _state.value = _state.value.copy(cellSelection = null)
    }

    /**
     * The range keeps its rows and widens to every column of the selected table, from 0 to cols -
     * 1.
     */
    fun selectWholeRows() {
        val selection = _state.value.cellSelection ?: return
        val table = selectedTable() ?: return
        _state.value = _state.value.copy(
            cellSelection = selection.copy(c0 = 0, c1 = table.cols - 1),
        )
    }

    /**
     * The range keeps its columns and grows to cover every row.
     */
    fun selectWholeColumns() {
        val selection = _state.value.cellSelection ?: return
        val table = selectedTable() ?: return
        _state.value = _state.value.copy(
            cellSelection = selection.copy(r0 = 0, r1 = table.rows - 1),
        )
    }

    /**
     * Coordinates outside the grid leave the table as it is. Each text change is its own undo
     * step.
     */
    fun updateCellText(r: Int, c: Int, text: String) = mapSelectedTable { t ->
        if (r !in t.cells.indices || c !in t.cells[r].indices) t else t.copy(
            cells = t.cells.mapIndexed { i, row -> row.mapIndexed { j, cell ->
                if (i == r && j == c) cell.copy(text = text) else cell
            } }
        )
    }

    /** Apply a style to every cell in the current range (null = leave as-is). */
    fun styleSelectedCells(
        bold: Boolean? = null, align: MakerTextAlign? = null,
        textColorArgb: Int? = null, fillArgb: Int? = null,
    ) {
        // With no cell range nothing happens and no undo step is taken.
        val sel = _state.value.cellSelection ?: return
        mapSelectedTable { t -> t.copy(cells = t.cells.mapIndexed { i, row ->
            row.mapIndexed { j, cell ->
                if (!sel.contains(i, j)) cell else cell.copy(
                    bold = bold ?: cell.bold, align = align ?: cell.align,
                    textColorArgb = textColorArgb ?: cell.textColorArgb,
                    fillArgb = fillArgb ?: cell.fillArgb,
                )
            }
        }) }
    }

    /**
     * Merge the range into one anchor cell; the other cells in the range
     * become covered. Merging an already-single cell no-ops.
     */
    fun mergeSelectedCells() {
        // A one-cell range returns before mapSelectedTable, so it records no undo step either.
        val sel = _state.value.cellSelection ?: return
        if (sel.isSingle) return
        mapSelectedTable { t ->
            t.copy(cells = t.cells.mapIndexed { i, row -> row.mapIndexed { j, cell ->
                when {
                    // The top-left cell becomes the anchor. A range from (1,0) to (2,2) gives
                    // rowSpan 2 and colSpan 3.
                    i == sel.top && j == sel.left -> cell.copy(
                        covered = false,
                        rowSpan = sel.bottom - sel.top + 1,
                        colSpan = sel.right - sel.left + 1,
                    )
                    // Covered cells keep their text but lose any span of their own. drawTable
                    // skips them, so only the anchor is drawn over the merged area.
                    sel.contains(i, j) -> cell.copy(covered = true, rowSpan = 1, colSpan = 1)
                    else -> cell
                }
            } })
        }
        // Selection now spans the merged anchor only.
        _state.value.cellSelection?.let {
            // The range collapses onto the anchor, so a follow-up split or style acts on the
            // merged cell.
            _state.value = _state.value.copy(
                cellSelection = it.copy(r0 = it.top, c0 = it.left, r1 = it.top, c1 = it.left),
            )
        }
    }

    fun splitSelectedCells() {
        // Splitting resets every merge that touches the range, not just merges lying wholly inside
        // it.
        val sel = _state.value.cellSelection ?: return
        mapSelectedTable { t -> splitCells(t, sel) }
    }

    /** Reset any (possibly anchored) span that intersects sel to single cells. */
    private fun splitCells(t: TableElement, sel: CellSelection): TableElement {
        // Each cell is keyed as r times 1000 plus c, so row 2, column 3 is 2003.
        val toReset = HashSet<Long>() // key = r*1000+c
        for (r in t.cells.indices) for (c in t.cells[r].indices) {
            val cell = t.cells[r][c]
            // Only anchors carry span sizes, so covered cells are skipped when looking for merges.
            if (cell.covered) continue
            if (cell.rowSpan > 1 || cell.colSpan > 1) {
                val bottom = r + cell.rowSpan - 1
                val right = c + cell.colSpan - 1
                // Two rectangles overlap unless one lies entirely above, below, left or right of
                // the other.
                val intersects = !(r > sel.bottom || bottom < sel.top || c > sel.right || right < sel.left)
                if (intersects) {
                    // Every cell of an intersecting merge is reset, including its covered cells,
                    // so none are left covered without an anchor.
                    for (r2 in r..bottom) for (c2 in c..right) {
                        toReset += r2 * 1000L + c2
                    }
                }
            }
        }
        return t.copy(cells = t.cells.mapIndexed { i, row ->
            row.mapIndexed { j, cell ->
                if ((i * 1000L + j) in toReset) cell.copy(rowSpan = 1, colSpan = 1, covered = false)
                else cell
            }
        })
    }

    // ── Element management ──

    fun deleteSelected() {
        // Nothing is recorded when no element is selected.
        val s = _state.value
        val id = s.selectedId ?: return
        pushUndo()
        // The deleted image's bitmap stays in the map. saveProject writes only bitmaps that are
        // still referenced.
        _state.value = _state.value.copy(elements = s.elements.filterNot { it.id == id }, selectedId = null,
            cellSelection = null, canUndo = true)
    }

    fun duplicateSelected() {
        val s = _state.value
        // Without a selected element in the list this is a no-op and records no undo step.
        val src = s.elements.firstOrNull { it.id == s.selectedId } ?: return
        pushUndo()
        // The copy gets a fresh id and sits 16 pt right and down from the original. A copied image
        // keeps the same imageId and so shares its bitmap.
        val offset = 16f
        val copy = when (src) {
            is TextElement -> src.copy(id = nextId++, x = src.x + offset, y = src.y + offset)
            is ImageElement -> src.copy(id = nextId++, x = src.x + offset, y = src.y + offset)
            is ShapeElement -> src.copy(id = nextId++, x = src.x + offset, y = src.y + offset)
            is TableElement -> src.copy(id = nextId++, x = src.x + offset, y = src.y + offset)
        }
        _state.value = _state.value.copy(elements = s.elements + copy, selectedId = copy.id,
            cellSelection = null, canUndo = true)
    }

    fun bringSelectedToFront() = reorderSelected(front = true)
    fun sendSelectedToBack() = reorderSelected(front = false)

    /**
     * List order is drawing order. Export draws later elements on top, and hitTest picks the last
     * match, so moving an element to the end brings it to the front.
     */
    private fun reorderSelected(front: Boolean) {
        val s = _state.value
        val id = s.selectedId ?: return
        val el = s.elements.firstOrNull { it.id == id } ?: return
        pushUndo()
        val without = s.elements.filterNot { it.id == id }
        // Moving to the front appends the element to the end of the list; moving to the back puts
        // it first.
        _state.value = _state.value.copy(elements = if (front) without + el else listOf(el) + without, canUndo = true)
    }

    // ── Pages ──

    fun addPage() {
        // The new page's zero-based index equals the old count, so with 3 pages the view moves to
        // index 3 of 4. No undo step is recorded.
        val s = _state.value
        _state.value = s.copy(pageCount = s.pageCount + 1, currentPage = s.pageCount,
            selectedId = null, cellSelection = null, dirty = true)
    }

    fun deleteCurrentPage() {
        val s = _state.value
        if (s.pageCount <= 1) return // a document always has at least one page
        pushUndo()
        // Deleting page index 2 of 4 removes its elements, moves page 3's elements to 2 and shows
        // page 1. Deleting page 0 stays on page 0.
        val removed = s.currentPage
        val newCount = s.pageCount - 1
        val newCurrent = (removed - 1).coerceAtLeast(0)
        val kept = s.elements.filterNot { it.page == removed }
            .map { when (it) { // shift later pages down so page indices stay contiguous
                is TextElement -> if (it.page > removed) it.copy(page = it.page - 1) else it
                is ImageElement -> if (it.page > removed) it.copy(page = it.page - 1) else it
                is ShapeElement -> if (it.page > removed) it.copy(page = it.page - 1) else it
                is TableElement -> if (it.page > removed) it.copy(page = it.page - 1) else it
            } }
        _state.value = _state.value.copy(pageCount = newCount, currentPage = newCurrent, elements = kept,
            selectedId = null, cellSelection = null, canUndo = true)
    }

    /**
     * Out-of-range requests are clamped to the first or last page. Selection is cleared because it
     * belongs to the page being left.
     */
    fun showPage(page: Int) {
        val s = _state.value
        _state.value = s.copy(currentPage = page.coerceIn(0, s.pageCount - 1),
            selectedId = null, cellSelection = null)
    }

    // ── Geometry ──

    private fun textPaint(el: TextElement): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Sizes are used directly as canvas units. They equal points on the PDF canvas and are
        // multiplied up by exportImage's canvas scale.
        color = el.colorArgb
        textSize = el.sizePt
        typeface = el.family.typeface(el.bold, el.italic)
        isUnderlineText = el.underline
    }

    /** Wrapped lines for text, honoring explicit newlines + element width. */
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        // With no width limit, only explicit newlines break lines.
        if (maxWidth <= 0f) return text.split('\n')
        val out = ArrayList<String>()
        for (para in text.split('\n')) {
            // An empty paragraph still yields a blank line, so consecutive newlines keep their
            // spacing.
            if (para.isEmpty()) { out += ""; continue }
            var line = StringBuilder()
            for (word in para.split(' ')) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // The first word always fits, so a word wider than maxWidth stands alone on its
                // line without being broken.
                if (line.isEmpty() || paint.measureText(candidate) <= maxWidth) line = StringBuilder(candidate)
                else { out += line.toString(); line = StringBuilder(word) }
            }
            out += line.toString()
        }
        return out
    }

    /** Bounds in page coordinates, used for hit-testing and moves. */
    fun bounds(element: MakerElement): RectF = when (element) {
        is TextElement -> {
            val p = textPaint(element)
            val lines = wrapText(element.text, p, element.widthPt)
            // Text with a set width uses it, and auto-width text uses its widest line. This is the
            // same box drawElement aligns within.
            val w = if (element.widthPt > 0f) element.widthPt else (lines.maxOfOrNull { p.measureText(it) } ?: 0f)
            // Line height is 1.3 times the font size, the same step drawElement uses, so the hit
            // box matches the drawn text.
            val h = lines.size * (element.sizePt * 1.3f)
            RectF(element.x, element.y, element.x + w, element.y + h)
        }
        is ImageElement -> RectF(element.x, element.y, element.x + element.widthPt, element.y + element.heightPt)
        is ShapeElement -> RectF(element.x, element.y, element.x + element.widthPt, element.y + element.heightPt)
        is TableElement -> RectF(element.x, element.y, element.x + element.totalWidth, element.y + element.totalHeight)
    }

    /** Topmost element under a page point on the current page, or null. */
    fun hitTest(x: Float, y: Float): MakerElement? {
        // Only elements on the page being viewed can be hit.
        val page = _state.value.currentPage
        return _state.value.elements.lastOrNull { el ->
            if (el.page != page) return@lastOrNull false
            val b = bounds(el)
            // The 12 pt padding keeps zero-height lines and small elements tappable.
            val pad = 12f
            RectF(b.left - pad, b.top - pad, b.right + pad, b.bottom + pad).contains(x, y)
        }
    }

    /** Map a raw point inside a table to its (row, col) cell, or null. */
    fun cellAtRaw(table: TableElement, x: Float, y: Float): Pair<Int, Int>? {
        // Points above or left of the table return null at once. Points past the last column or
        // row find no band and also return null.
        if (x < table.x || y < table.y) return null
        var col = -1
        var cx = table.x
        for ((i, w) in table.colWidths.withIndex()) {
            // Bands are half-open: a point on a shared edge belongs to the right or lower cell.
            if (x >= cx && x < cx + w) { col = i; break }
            cx += w
        }
        var row = -1
        var cy = table.y
        for ((i, h) in table.rowHeights.withIndex()) {
            if (y >= cy && y < cy + h) { row = i; break }
            cy += h
        }
        if (row < 0 || col < 0) return null
        return row to col
    }

    /** The anchor (top-left) of the merged cell covering (r,c). */
    fun anchorOf(table: TableElement, r: Int, c: Int): Pair<Int, Int> {
        // The scan runs row by row from (0,0) through (r,c) and returns the first uncovered cell
        // whose span reaches (r,c). A 2 by 2 merge anchored at (0,0) answers (0,0) for the query
        // (1,1).
        for (rr in 0..r) for (cc in 0..c) {
            val cell = table.cells.getOrNull(rr)?.getOrNull(cc) ?: continue
            if (!cell.covered && r < rr + cell.rowSpan && c < cc + cell.colSpan) return rr to cc
        }
        // This is reached only when no cell's span covers (r,c), such as for coordinates outside
        // the grid.
        return r to c
    }

    // ── Canvas drawing (shared with export so preview == output) ──

    fun drawElement(canvas: Canvas, element: MakerElement) {
        when (element) {
            is TextElement -> {
                val p = textPaint(element)
                val lineH = element.sizePt * 1.3f
                val lines = wrapText(element.text, p, element.widthPt)
                val boxW = if (element.widthPt > 0f) element.widthPt else (lines.maxOfOrNull { p.measureText(it) } ?: 0f)
                // `element.y` is the TOP of the text box (as in bounds()).
                // Drawing uses a baseline, so offset by the first line's ascent.
                val baseline0 = element.y - p.fontMetrics.ascent
                // Each line is placed within boxW and steps down by lineH, matching the height in
                // bounds().
                lines.forEachIndexed { i, line ->
                    val w = p.measureText(line)
                    val x = when (element.align) {
                        MakerTextAlign.LEFT -> element.x
                        MakerTextAlign.CENTER -> element.x + (boxW - w) / 2f
                        MakerTextAlign.RIGHT -> element.x + (boxW - w)
                    }
                    canvas.drawText(line, x, baseline0 + i * lineH, p)
                }
            }
            is ImageElement -> {
                // A missing bitmap draws nothing, neither image nor border.
                val bmp = bitmaps[element.imageId] ?: return
                val dst = RectF(element.x, element.y, element.x + element.widthPt, element.y + element.heightPt)
                val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                // Opacity 0.5 becomes alpha 127, and out-of-range opacity is clamped to 0 through
                // 255.
                paint.alpha = (element.opacity * 255f).toInt().coerceIn(0, 255)
                if (element.cornerRadiusPt > 0f) {
                    // The save and restoreToCount pair keep the rounded clip limited to this one
                    // image.
                    val save = canvas.save()
                    val clip = Path().apply {
                        addRoundRect(dst, element.cornerRadiusPt, element.cornerRadiusPt, Path.Direction.CW)
                    }
                    canvas.clipPath(clip)
                    canvas.drawBitmap(bmp, null, dst, paint)
                    canvas.restoreToCount(save)
                } else {
                    canvas.drawBitmap(bmp, null, dst, paint)
                }
                // The border is drawn after the restore, outside the clip, so the whole stroke is
                // visible around the image.
                if (element.borderWidthPt > 0f) {
                    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE
                        strokeWidth = element.borderWidthPt
                        color = element.borderColorArgb
                    }
                    if (element.cornerRadiusPt > 0f) {
                        canvas.drawRoundRect(dst, element.cornerRadiusPt, element.cornerRadiusPt, p)
                    } else {
                        canvas.drawRect(dst, p)
                    }
                }
            }
            is ShapeElement -> drawShape(canvas, element)
            is TableElement -> drawTable(canvas, element)
        }
    }

    private fun drawShape(canvas: Canvas, el: ShapeElement) {
        val l = el.x; val t = el.y; val r = el.x + el.widthPt; val b = el.y + el.heightPt
        val rect = RectF(l, t, r, b)
        // Shifting right by 24 leaves the alpha byte, so any color with alpha 0 counts as no fill.
        val filled = (el.fillArgb ushr 24) != 0
        // Only RECT and ELLIPSE are filled; lines and arrows have no area.
        if (filled && (el.shape == MakerShape.RECT || el.shape == MakerShape.ELLIPSE)) {
            val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = el.fillArgb }
            if (el.shape == MakerShape.RECT) {
                if (el.cornerRadiusPt > 0f) canvas.drawRoundRect(rect, el.cornerRadiusPt, el.cornerRadiusPt, fp)
                else canvas.drawRect(rect, fp)
            } else {
                canvas.drawOval(rect, fp)
            }
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = el.strokeWidthPt; color = el.strokeArgb
            // Round caps soften the ends of lines and arrowhead strokes.
            strokeCap = Paint.Cap.ROUND
        }
        when (el.shape) {
            MakerShape.RECT -> {
                if (el.cornerRadiusPt > 0f) canvas.drawRoundRect(rect, el.cornerRadiusPt, el.cornerRadiusPt, stroke)
                else canvas.drawRect(rect, stroke)
            }
            MakerShape.ELLIPSE -> canvas.drawOval(rect, stroke)
            MakerShape.LINE -> canvas.drawLine(l, t, r, b, stroke)
            MakerShape.ARROW -> {
                canvas.drawLine(l, t, r, b, stroke)
                // The angle of the line's direction lets the two barbs point back along it from
                // the end (r, b).
                val ang = atan2(b - t, r - l)
                // The head length grows with the stroke: a 2 pt stroke gives 16 pt barbs.
                val head = el.strokeWidthPt * 4f + 8f
                val a = 0.5f
                // Each barb sits 0.5 radians from the shaft. For a horizontal arrow with a 16 pt
                // head they end about 14 pt back and 7.7 pt above and below the tip.
                canvas.drawLine(r, b, r - cos(ang - a) * head, b - sin(ang - a) * head, stroke)
                canvas.drawLine(r, b, r - cos(ang + a) * head, b - sin(ang + a) * head, stroke)
            }
        }
    }

    private fun drawTable(canvas: Canvas, t: TableElement) {
        // One thin grid paint outlines every visible cell.
        val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = t.gridColorArgb; style = Paint.Style.STROKE; strokeWidth = 0.8f }
        for (r in t.cells.indices) for (c in t.cells[r].indices) {
            val cell = t.cells[r][c]
            // Covered cells are skipped. Their anchor draws a rectangle over the whole merged
            // area.
            if (cell.covered) continue
            val left = t.colX(c); val top = t.rowY(r)
            // minOf keeps a span that would reach past the table's edge inside the list. A colSpan
            // of 3 at column 2 of a 4-column table sums columns 2 and 3.
            val w = t.colWidths.subList(c, minOf(c + cell.colSpan, t.cols)).sum()
            val h = t.rowHeights.subList(r, minOf(r + cell.rowSpan, t.rows)).sum()
            val rect = RectF(left, top, left + w, top + h)
            // Cells whose fill has alpha 0 get no background.
            if ((cell.fillArgb ushr 24) != 0) {
                val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cell.fillArgb }
                canvas.drawRect(rect, fp)
            }
            // The grid is drawn after the fill so the lines stay on top.
            canvas.drawRect(rect, grid)
            if (cell.text.isNotEmpty()) {
                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = cell.textColorArgb
                    textSize = t.fontSizePt
                    typeface = Typeface.create(Typeface.SANS_SERIF, if (cell.bold) Typeface.BOLD else Typeface.NORMAL)
                }
                val pad = t.fontSizePt * 0.4f
                val tw = tp.measureText(cell.text)
                val tx = when (cell.align) {
                    MakerTextAlign.LEFT -> rect.left + pad
                    MakerTextAlign.CENTER -> rect.left + (w - tw) / 2f
                    MakerTextAlign.RIGHT -> rect.right - pad - tw
                }
                // Ascent is negative, so subtracting the average of ascent and descent centers the
                // glyphs vertically in the cell.
                val ty = rect.top + h / 2f - (tp.fontMetrics.ascent + tp.fontMetrics.descent) / 2f
                // Clipping to the cell keeps overlong text from spilling into neighbouring cells.
                canvas.save()
                canvas.clipRect(rect)
                canvas.drawText(cell.text, tx, ty, tp)
                canvas.restore()
            }
        }
    }

    // ── Export ──

    fun export(outputUri: Uri) {
        _state.value = _state.value.copy(export = ExportStatus.Working)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The state is read once, so edits made while the export runs are not included in
                // the file.
                val s = _state.value
                val doc = PdfDocument()
                repeat(s.pageCount) { page ->
                    val info = PdfDocument.PageInfo.Builder(s.pageWidthPts.toInt(), s.pageHeightPts.toInt(), page + 1).create()
                    val pdfPage = doc.startPage(info)
                    val canvas = pdfPage.canvas
                    // The background is painted first so elements draw over it.
                    canvas.drawRect(0f, 0f, s.pageWidthPts, s.pageHeightPts,
                        Paint().apply { color = s.pageBackgroundArgb })
                    // Elements are drawn in list order, so the list order sets the stacking.
                    s.elements.filter { it.page == page }.forEach { drawElement(pdfPage.canvas, it) }
                    doc.finishPage(pdfPage)
                }
                // The document is closed even when opening or writing the output fails. The outer
                // catch then reports the error.
                try {
                    (getApplication<Application>().contentResolver.openOutputStream(outputUri)
                        ?: throw IllegalStateException("Cannot write to destination")).use { doc.writeTo(it) }
                } finally {
                    doc.close()
                }
                _state.value = _state.value.copy(export = ExportStatus.Done)
            } catch (t: Exception) {
                _state.value = _state.value.copy(
                    export = ExportStatus.Failed(t.message ?: "Export failed"),
                )
            }
        }
    }

    // ── Project save (ZIP: project.json + images/<id>.png) ──

    fun saveProject(uri: Uri, title: String) {
        // The title is stored before the job starts, so the state snapshot taken in the job
        // already contains it.
        _state.value = _state.value.copy(title = title.ifBlank { "Untitled" }, export = ExportStatus.Working)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val s = _state.value
                val dto = ProjectDto(
                    title = s.title,
                    pageWidthPts = s.pageWidthPts,
                    pageHeightPts = s.pageHeightPts,
                    pageCount = s.pageCount,
                    pageBackgroundArgb = s.pageBackgroundArgb,
                    elements = s.elements.map { ProjectStore.toDto(it) },
                )
                (getApplication<Application>().contentResolver.openOutputStream(uri)
                    ?: throw IllegalStateException("Cannot write to destination")).use { out ->
                    ZipOutputStream(out).use { zip ->
                        // Marker entry identifying the file as an AnyReader project.
                        zip.putNextEntry(ZipEntry("anyreader.project"))
                        // openProject does not read this entry; it looks only for project.json and
                        // the images/ entries.
                        zip.write("ardoc/1".toByteArray())
                        zip.closeEntry()
                        zip.putNextEntry(ZipEntry("project.json"))
                        // Kotlin's toByteArray() encodes as UTF-8, which matches the UTF-8
                        // decoding in openProject.
                        zip.write(ProjectStore.encode(dto).toByteArray())
                        zip.closeEntry()
                        // Only images still on the page are written. distinct() writes a bitmap
                        // shared by duplicated elements just once.
                        val usedIds = s.elements.filterIsInstance<ImageElement>().map { it.imageId }.distinct()
                        for (id in usedIds) {
                            // An id without a bitmap is skipped, so its element reopens with no
                            // picture.
                            val bmp = bitmaps[id] ?: continue
                            zip.putNextEntry(ZipEntry("images/$id.png"))
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, zip)
                            zip.closeEntry()
                        }
                    }
                }
                // dirty is cleared only after the whole archive has been written.
                _state.value = _state.value.copy(dirty = false, export = ExportStatus.Done)
            } catch (t: Exception) {
                _state.value = _state.value.copy(export = ExportStatus.Failed(t.message ?: "Save failed"))
            }
        }
    }

    /** Rasterize one page to a PNG. [scaleFactor] > 1 supersamples. */
    fun exportImage(uri: Uri, pageIndex: Int, scaleFactor: Float = 2f) {
        _state.value = _state.value.copy(export = ExportStatus.Working)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val s = _state.value
                // At the default scale of 2, a 600 by 800 page becomes a 1200 by 1600 px bitmap.
                // The minimum of 1 px keeps createBitmap from rejecting a zero size.
                val wPx = (s.pageWidthPts * scaleFactor).toInt().coerceAtLeast(1)
                val hPx = (s.pageHeightPts * scaleFactor).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                // Scaling the canvas lets drawElement keep working in points while the pixels are
                // supersampled.
                canvas.scale(scaleFactor, scaleFactor)
                canvas.drawRect(0f, 0f, s.pageWidthPts, s.pageHeightPts,
                    Paint().apply { color = s.pageBackgroundArgb })
                // The page index is not clamped; a page with no elements yields just the
                // background.
                s.elements.filter { it.page == pageIndex }.forEach { drawElement(canvas, it) }
                (getApplication<Application>().contentResolver.openOutputStream(uri)
                    ?: throw IllegalStateException("Cannot write image")).use {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                // The pixel memory is released once the PNG has been written.
                bmp.recycle()
                _state.value = _state.value.copy(export = ExportStatus.Done)
            } catch (t: Exception) {
                _state.value = _state.value.copy(export = ExportStatus.Failed(t.message ?: "Export failed"))
            }
        }
    }

    /**
     * The UI calls this after it has shown Done or Failed, to return to Idle.
     */
    fun acknowledgeExport() { _state.value = _state.value.copy(export = ExportStatus.Idle) }

    /** Decode with a power-of-two sample size so neither side exceeds 2048 px. */
    private fun decodeDownsampled(uri: Uri): Bitmap? = runCatching {
        val resolver = getApplication<Application>().contentResolver
        // A bounds-only decode fills in outWidth and outHeight without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // The sample size doubles until both sides fit. A 5000 by 3000 image stops at 4, giving
        // 1250 by 750.
        while (opts.outWidth / sample > MAX_IMAGE_DIM || opts.outHeight / sample > MAX_IMAGE_DIM) sample *= 2
        // A second stream is opened because the bounds pass consumed the first. Any exception, or
        // a stream that cannot be opened, results in null.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }.getOrNull()

    /** Same power-of-two downsampling as above, for image bytes already in memory. */
    private fun decodeDownsampled(bytes: ByteArray): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Bytes that are not a decodable image leave the bounds unset, so the method returns null
        // before the full decode.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // This uses the same doubling loop as the Uri version, so loaded and newly added images
        // obey the same limit.
        while (opts.outWidth / sample > MAX_IMAGE_DIM || opts.outHeight / sample > MAX_IMAGE_DIM) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
