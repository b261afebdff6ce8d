package com.ralmelin.anyreader.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Press on an edit to select it, then drag to move it by the drag amount in page units.
 */
internal class TapDragMoveHandler(
    private val viewModel: PdfEditorViewModel,
    private val scale: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // beginMove runs only when the press hits an edit. The drag delta is divided by scale into
        // page units, so 30 px at scale 1.5 moves 20 units.
        detectDragGestures(
            onDragStart = { o ->
                val p = toPage(scale, o)
                val hit = viewModel.hitTest(p.x, p.y)
                viewModel.selectEdit(hit)
                if (hit != null) viewModel.beginMove()
            },
            onDrag = { change, d ->
                change.consume()
                viewModel.moveSelected(d.x / scale, d.y / scale)
            },
        )
    }
}
