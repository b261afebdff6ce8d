package com.ralmelin.anyreader.ui.editor

import android.graphics.PointF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * A pointer position on the page view to page points. [scale] is view pixels per point; the
 * pointer input sits inside the zoom layer, so zoom and pan are already undone.
 */
internal fun toPage(scale: Float, offset: Offset): PointF = PointF(offset.x / scale, offset.y / scale)

/**
 * Keeps the page, zoomed by [zoom] about its centre, covering its own frame of
 * [displayWidthPx] × [displayHeightPx]: the pan reaches at most half the added size each way.
 */
internal fun clampPan(displayWidthPx: Float, displayHeightPx: Float, pan: Offset, zoom: Float): Offset {
    val maxX = displayWidthPx * (zoom - 1f) / 2f
    val maxY = displayHeightPx * (zoom - 1f) / 2f
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/** The loop of one pinch gesture, handed to awaitEachGesture; [PinchZoomHandler] does the work. */
internal fun pinchGestureLoop(
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    displayWidthPx: Float,
    displayHeightPx: Float,
): suspend AwaitPointerEventScope.() -> Unit {
    val handler = PinchZoomHandler(zoom, pan, displayWidthPx, displayHeightPx)
    return { with(handler) { invoke() } }
}
