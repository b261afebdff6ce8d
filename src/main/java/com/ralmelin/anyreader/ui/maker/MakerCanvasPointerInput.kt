/*
 * Turns each touch gesture into a pinch zoom, an element move or resize, a pan, a cell-range
 * selection or, if the finger never leaves the slop radius, a tap. The single-finger mode is
 * decided once, on the first frame that passes touchSlop, from what lay under the down position;
 * every later frame feeds its delta to that mode. Screen and page coordinates convert through the
 * shared scale and offsets, so writes here change what other readers of those states draw. Move
 * and resize call beginGesture on the view model before their first delta.
 */
package com.ralmelin.anyreader.ui.maker

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * Raw pointer handling for [MakerCanvas]: one-finger drag pans / moves / resizes / multi-cell selects,
 * pinch-zooms about the centroid. Tap follow-up (deselect / inline text edit / cell edit) happens
 * here too.
 *
 * Scale and offsets are read and written through the shared [MutableFloatState] holders.
 */
internal class MakerCanvasPointerInput(
    private val viewModel: PdfMakerViewModel,
    private val cellSelectMode: Boolean,
    private val fitScale: Float,
    private val touchSlop: Float,
    private val onEditTextRequest: (Long) -> Unit,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val onEditCellRequest: (id: Long, row: Int, col: Int) -> Unit,
) : PointerInputEventHandler {

    // Accessors for the shared zoom / pan state.
    private var scale: Float
        get() = scaleState.floatValue
        set(value) { scaleState.floatValue = value }
    private var offsetX: Float
        get() = offsetXState.floatValue
        set(value) { offsetXState.floatValue = value }
    private var offsetY: Float
        get() = offsetYState.floatValue
        set(value) { offsetYState.floatValue = value }

    /**
     * Inverse of screen = offset + page * scale; with offsetX 100 and scale 2, screen x 300 gives
     * page x 100.
     */
    private fun toPageX(x: Float): Float = (x - offsetX) / scale
    private fun toPageY(y: Float): Float = (y - offsetY) / scale

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // A zero or negative scale would break the page conversion below, so the whole gesture
            // is skipped.
            if (scale <= 0f) return@awaitEachGesture
            val downPageX = toPageX(down.position.x)
            val downPageY = toPageY(down.position.y)
            // Currently selected element on the current page, read from the live state.
            val cur = viewModel.state.value
            val sel = cur.elements.firstOrNull { it.id == cur.selectedId && it.page == cur.currentPage }
            val tableSel = if (cellSelectMode) sel as? TableElement else null
            // Null when no table is in cell-select mode or the down misses its cells; otherwise a
            // (row, col) pair.
            val downCell = tableSel?.let { viewModel.cellAtRaw(it, downPageX, downPageY) }
            // Touching a cell of the selected table makes that cell the selection anchor.
            if (tableSel != null && downCell != null) viewModel.selectCell(tableSel.id, downCell.first, downCell.second)
            // Tables in cell-select mode get no resize handle.
            val moveable = tableSel == null && (sel is ImageElement || sel is ShapeElement || sel is TextElement)
            val onHandle = if (sel != null && moveable) {
                val bounds = viewModel.bounds(sel)
                // The handle is the bounds' bottom-right corner in screen pixels, and the grab
                // radius of 56 is in screen pixels, so it stays the same size at any zoom.
                val handle = Offset(offsetX + bounds.right * scale, offsetY + bounds.bottom * scale)
                (down.position - handle).getDistance() < 56f
            } else false
            // Kept so the mode chosen after slop reflects what was under the finger at down, not
            // where it has since moved.
            val hitAtDown = viewModel.hitTest(downPageX, downPageY)

            // Once mode is 1 it stays pinch for the rest of the gesture, so later one-finger
            // frames are ignored and no tap runs at release.
            var mode = 0            // 0 undecided,1 pinch,2 move,3 resize,4 pan,5 cell-select
            var movedBeyondSlop = false
            do {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                val pointers = pressed.size
                // Two pressed pointers switch to pinch even in the middle of a one-finger drag.
                if (pointers >= 2) {
                    mode = 1
                    val zoomChange = event.calculateZoom()
                    val panChange = event.calculatePan()
                    val centroid = event.calculateCentroid()
                    if (centroid != Offset.Unspecified) {
                        // Scale is clamped to 0.3 to 10 times fitScale, and the ratio uses the
                        // clamped value so the page point under the centroid stays fixed; with
                        // scale 1, offsetX 0, centroid x 200 and zoomChange 2, offsetX becomes
                        // -200 and page x 200 still maps to screen x 200.
                        val newScale = (scale * zoomChange).coerceIn(fitScale * 0.3f, fitScale * 10f)
                        val ratio = newScale / scale
                        offsetX = centroid.x - (centroid.x - offsetX) * ratio + panChange.x
                        offsetY = centroid.y - (centroid.y - offsetY) * ratio + panChange.y
                        scale = newScale
                    }
                    event.changes.forEach { it.consume() }
                } else if (pointers == 1 && mode != 1) {
                    val c = pressed[0]
                    // Slop is the total distance from the down position, and the check runs only
                    // until the first crossing.
                    if (!movedBeyondSlop && (c.position - down.position).getDistance() > touchSlop) {
                        movedBeyondSlop = true
                        // Priority is cell selection, then resize handle, then moving a hit
                        // element, which is selected first so moveSelected acts on it, otherwise
                        // pan.
                        mode = when {
                            tableSel != null && downCell != null -> 5
                            onHandle -> 3
                            hitAtDown != null -> { viewModel.select(hitAtDown.id); 2 }
                            else -> 4
                        }
                        if (mode == 2 || mode == 3) viewModel.beginGesture()
                    }
                    if (movedBeyondSlop) {
                        // The delta since the previous event is divided by scale for page-unit
                        // edits, while pan adds it raw because offsets are screen pixels.
                        val d = c.positionChange()
                        when (mode) {
                            2 -> viewModel.moveSelected(d.x / scale, d.y / scale)
                            3 -> viewModel.resizeSelected(d.x / scale, d.y / scale)
                            // Extend the cell selection to the cell under the finger, re-reading
                            // the table from the live state on each move.
                            5 -> {
                                val t = viewModel.state.value.elements.firstOrNull { it.id == tableSel?.id } as? TableElement
                                val cell = t?.let { viewModel.cellAtRaw(it, toPageX(c.position.x), toPageY(c.position.y)) }
                                if (cell != null) viewModel.extendCellSelection(cell.first, cell.second)
                            }
                            4 -> { offsetX += d.x; offsetY += d.y }
                        }
                        c.consume()
                    }
                }
            } while (event.changes.any { it.pressed })

            // Taps count only when the finger stayed within slop and no pinch occurred; with a
            // cell-select table the down-time selectCell is the only effect.
            if (!movedBeyondSlop && mode != 1) {
                if (tableSel == null) {
                    val hit = viewModel.hitTest(downPageX, downPageY)
                    if (hit != null) {
                        // A tap selects an unselected element, a second tap on the selected one
                        // opens text or cell editing, and a tap on empty page clears the
                        // selection.
                        val alreadySelected = viewModel.state.value.selectedId == hit.id
                        if (alreadySelected) when (hit) {
                            is TextElement -> onEditTextRequest(hit.id)
                            is TableElement -> viewModel.cellAtRaw(hit, downPageX, downPageY)?.let { (r, c) ->
                                onEditCellRequest(hit.id, r, c)
                            }
                            else -> Unit
                        } else viewModel.select(hit.id)
                    } else viewModel.select(null)
                }
            }
        }
    }
}
