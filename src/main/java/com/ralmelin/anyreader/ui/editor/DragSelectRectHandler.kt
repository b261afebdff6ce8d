/*
 * Turns one drag into a rectangle for a mask. Each move rebuilds dragRect from the start point and
 * the current point, both converted with toPage. The corners are ordered so left and top are the
 * minima. On release the rectangle goes to viewModel.addMask only if both sides exceed 2.
 */
package com.ralmelin.anyreader.ui.editor

import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max
import kotlin.math.min

/** Drag out a rectangle to place a mask over it. */
internal class DragSelectRectHandler(
    private val scale: Float,
    private val dragRect: MutableState<RectF?>,
    private val viewModel: PdfEditorViewModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // start is shared by the callbacks of this detector, and onDrag does nothing while it is
        // null.
        var start: PointF? = null
        // dragRect is cleared on end and on cancel, so a cancelled drag adds no mask. For example,
        // start (10,40) and current (4,50) give RectF(4,40,10,50), which is 6 by 10 and is kept.
        detectDragGestures(
            onDragStart = { o -> start = toPage(scale, o) },
            onDrag = { change, _ ->
                val s = start ?: return@detectDragGestures
                val cur = toPage(scale, change.position)
                dragRect.value = RectF(min(s.x, cur.x), min(s.y, cur.y), max(s.x, cur.x), max(s.y, cur.y))
            },
            onDragEnd = {
                dragRect.value?.let { if (it.width() > 2f && it.height() > 2f) viewModel.addMask(it) }
                dragRect.value = null
                start = null
            },
            onDragCancel = { dragRect.value = null; start = null },
        )
    }
}
