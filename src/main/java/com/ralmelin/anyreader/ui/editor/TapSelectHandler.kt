/*
 * Converts each tap offset with toPage and passes viewModel.hitTest's result at that point to
 * selectEdit.
 */
package com.ralmelin.anyreader.ui.editor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap to select the edit under the finger. */
internal class TapSelectHandler(
    private val viewModel: PdfEditorViewModel,
    private val scale: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap on empty space still calls selectEdit with whatever hitTest returns there.
        detectTapGestures(onTap = { o ->
            val p = toPage(scale, o)
            viewModel.selectEdit(viewModel.hitTest(p.x, p.y))
        })
    }
}
