/*
 * Draws the page being edited onto a Compose Canvas by translating and scaling the platform
 * canvas, so elements are laid out in page points and shown in pixels. Zoom and pan live in three
 * float states: this function seeds them with a fitted view and hands them to
 * MakerCanvasPointerInput, which changes them during gestures. Both the drawing and the edit field
 * read those states back. An in-place edit is local state holding an element id and a cell; its
 * text field floats over that element and writes through the view model only when Done is tapped.
 */
package com.ralmelin.anyreader.ui.maker

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The page being edited: its background, every element of the current page drawn by
 * [PdfMakerViewModel.drawElement] (the same drawing the export uses), the selection box with its
 * resize handle, and the cell range of a selected table. All gestures go through
 * [MakerCanvasPointerInput]; its two edit requests open a text field over the text or cell.
 */
@Composable
internal fun MakerCanvas(
    viewModel: PdfMakerViewModel,
    state: MakerUiState,
    cellSelectMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // Scale starts at 0, so nothing is drawn until the fitting effect below has run; the draw
    // block returns early while the scale is 0.
    val scale = remember { mutableFloatStateOf(0f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // What is being edited in place: the element id, and the cell for a table (row -1 for text).
    var editing by remember { mutableStateOf<Triple<Long, Int, Int>?>(null) }
    // Holds the text being typed; it reaches the view model only on commit.
    var editValue by remember { mutableStateOf("") }
    // The handler is remembered across state changes, so its edit callbacks read the latest state
    // through this value rather than the state captured when the handler was built.
    val current by rememberUpdatedState(state)
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val accent = MaterialTheme.colorScheme.primary
    // An edit belongs to the selected element; a new selection or page closes it unsaved.
    LaunchedEffect(state.selectedId, state.currentPage) { editing = null }

    // maxWidth and maxHeight are the pixels available for the page view, and the fit below is
    // computed from them.
    BoxWithConstraints(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        // The whole page fits the area with a small margin; zoom is clamped relative to this.
        val fitScale = minOf(wPx / state.pageWidthPts, hPx / state.pageHeightPts) * 0.94f
        // Fitted on first layout and on a new page size only: the canvas also changes height as
        // the panel below follows the selection, and that must keep the user's zoom and pan.
        LaunchedEffect(state.pageWidthPts, state.pageHeightPts) {
            // For example, a 1080 x 1600 px area with an A4 page of 595 x 842 pt gives min(1.815,
            // 1.900) x 0.94 ≈ 1.706. The page is then about 1015 px wide, with roughly 32 px on
            // each side and 82 px above and below.
            scale.floatValue = fitScale
            offsetX.floatValue = (wPx - state.pageWidthPts * fitScale) / 2f
            offsetY.floatValue = (hPx - state.pageHeightPts * fitScale) / 2f
        }
        // The handler is rebuilt only when the view model, the mode, the fit scale or the touch
        // slop changes. pointerInput is keyed on the handler as well, so a new handler restarts
        // gesture detection.
        val handler = remember(viewModel, cellSelectMode, fitScale, touchSlop) {
            MakerCanvasPointerInput(
                viewModel = viewModel,
                cellSelectMode = cellSelectMode,
                fitScale = fitScale,
                touchSlop = touchSlop,
                onEditTextRequest = { id ->
                    val el = current.elements.firstOrNull { it.id == id } as? TextElement
                    if (el != null) { editValue = el.text; editing = Triple(id, -1, -1) }
                },
                scaleState = scale,
                offsetXState = offsetX,
                offsetYState = offsetY,
                onEditCellRequest = { id, row, col ->
                    val t = current.elements.firstOrNull { it.id == id } as? TableElement
                    if (t != null) {
                        // A tap inside a merged cell edits the cell that holds its text.
                        val (r, c) = viewModel.anchorOf(t, row, col)
                        // cells is indexed row first, then column. The edit is recorded at the
                        // anchor cell, so the commit writes to the cell that holds the text.
                        editValue = t.cells[r][c].text
                        editing = Triple(id, r, c)
                    }
                },
            )
        }
        Canvas(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .semantics { contentDescription = "Page canvas" }
                .pointerInput(cellSelectMode, fitScale, handler),
        ) {
            val s = scale.floatValue
            if (s <= 0f) return@Canvas
            val ox = offsetX.floatValue
            val oy = offsetY.floatValue
            drawIntoCanvas { c ->
                val nc = c.nativeCanvas
                // save and restoreToCount wrap the page transform, so the selection overlay below
                // is drawn in screen pixels, with page points converted by hand as point x scale +
                // offset.
                val save = nc.save()
                nc.translate(ox, oy)
                nc.scale(s, s)
                nc.drawRect(0f, 0f, state.pageWidthPts, state.pageHeightPts,
                    Paint().apply { color = state.pageBackgroundArgb })
                // Only elements on the current page are drawn, in list order, so later elements
                // paint over earlier ones.
                state.elements.filter { it.page == state.currentPage }.forEach { viewModel.drawElement(nc, it) }
                nc.restoreToCount(save)
            }
            // The selection overlay is drawn only when the selected element is on the current
            // page.
            val sel = state.elements.firstOrNull { it.id == state.selectedId && it.page == state.currentPage }
                ?: return@Canvas
            val b = viewModel.bounds(sel)
            val topLeft = Offset(ox + b.left * s, oy + b.top * s)
            // The outline keeps a 2 dp width at any zoom, because it is drawn after the page
            // transform has been undone.
            drawRect(accent, topLeft, Size(b.width() * s, b.height() * s), style = Stroke(2.dp.toPx()))
            val cells = state.cellSelection
            if (sel is TableElement && cells != null && cells.tableId == sel.id) {
                // colX and rowY give the page position of an edge, so the range runs from its left
                // or top edge to the edge after its right or bottom cell. For example, left 1 and
                // right 2 span colX(1) to colX(3).
                val l = sel.colX(cells.left); val t = sel.rowY(cells.top)
                drawRect(
                    accent.copy(alpha = 0.25f), Offset(ox + l * s, oy + t * s),
                    Size((sel.colX(cells.right + 1) - l) * s, (sel.rowY(cells.bottom + 1) - t) * s),
                )
            }
            // Tables in cell-select mode get no handle, as in the pointer input.
            if (sel !is TableElement) {
                // The resize handle sits at the bottom-right corner of the bounds, in screen
                // pixels.
                drawCircle(accent, 8.dp.toPx(), Offset(ox + b.right * s, oy + b.bottom * s))
            }
        }
        // Copied to a local so the smart cast to non-null holds inside this block.
        val edit = editing
        if (edit != null) {
            // The element is looked up by id on every page. If it no longer exists, rect is null
            // and no field is shown.
            val rect = when (val el = state.elements.firstOrNull { it.id == edit.first }) {
                is TextElement -> viewModel.bounds(el)
                is TableElement -> RectF(el.colX(edit.third), el.rowY(edit.second), el.colX(edit.third + 1), el.rowY(edit.second + 1))
                else -> null
            }
            // Row -1 marks a text element, so a negative row updates the selected text and any
            // other row updates that table cell. This relies on the edit being cleared whenever
            // the selection changes, so the selected element is still the one being edited.
            val commit = {
                if (edit.second < 0) viewModel.updateSelectedText(text = editValue)
                else viewModel.updateCellText(edit.second, edit.third, editValue)
                editing = null
            }
            if (rect != null) {
                val s = scale.floatValue
                // The field follows zoom and pan because offset reads the states inside its
                // lambda. Its width matches the element's on-screen width but is never less than
                // 180 dp.
                OutlinedTextField(
                    value = editValue,
                    onValueChange = { editValue = it },
                    modifier = Modifier
                        .offset { IntOffset((offsetX.floatValue + rect.left * s).roundToInt(), (offsetY.floatValue + rect.top * s).roundToInt()) }
                        .width(with(LocalDensity.current) { (rect.width() * s).toDp() }.coerceAtLeast(180.dp)),
                    trailingIcon = {
                        IconButton(onClick = commit) { Icon(Icons.Rounded.Check, contentDescription = "Done editing") }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                    ),
                )
            }
        }
    }
}
