/*
 * Collects one drag into inkPoints, appending one toPage-converted point per move. On release it
 * sends the points, width, ARGB colour and highlight flag to viewModel.addInk. The list is then
 * emptied, as it is on cancel, so a cancelled stroke is never added.
 */
package com.ralmelin.anyreader.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import android.graphics.PointF

/** Free-hand ink stroke; the highlighter tool draws it five times wider. */
internal class InkDrawHandler(
    private val scale: Float,
    private val inkPoints: MutableState<List<PointF>>,
    private val viewModel: PdfEditorViewModel,
    private val state: EditorUiState,
    private val strokeWidthPt: Float,
    private val currentColor: Color,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each move assigns a new list instead of mutating the old one, so the MutableState
        // receives a new value. With strokeWidthPt 2 under the highlight tool, addInk gets width
        // 10 and true; any other tool gets 2 and false.
        detectDragGestures(
            onDragStart = { o -> inkPoints.value = listOf(toPage(scale, o)) },
            onDrag = { change, _ -> inkPoints.value = inkPoints.value + toPage(scale, change.position) },
            onDragEnd = {
                viewModel.addInk(
                    inkPoints.value,
                    if (state.tool == EditorTool.HIGHLIGHT) strokeWidthPt * 5f else strokeWidthPt,
                    currentColor.toArgb(), state.tool == EditorTool.HIGHLIGHT
                )
                inkPoints.value = emptyList()
            },
            onDragCancel = { inkPoints.value = emptyList() },
        )
    }
}
