package com.ralmelin.anyreader.ui.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Pinch zoom that leaves one-finger gestures untouched. It waits for the first down without
 * requiring it to be unconsumed, then only consumes events while two or more pointers are
 * pressed, until all pointers are lifted.
 */
internal class PinchZoomHandler(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val displayWidthPx: Float,
    private val displayHeightPx: Float,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        // requireUnconsumed = false lets pinch start even when another handler consumed the first
        // down.
        awaitFirstDown(requireUnconsumed = false)
        while (true) {
            val event = awaitPointerEvent()
            // With fewer than two pressed pointers, events are left unconsumed for one-finger
            // handlers.
            if (event.changes.count { it.pressed } >= 2) {
                // Zoom stays within 1 to 5, so 4 × 1.5 caps at 5.
                val newZoom = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
                // At zoom 1 the pan resets, so no offset remains at the minimum zoom.
                pan.value = if (newZoom <= 1f) {
                    Offset.Zero
                } else {
                    clampPan(
                        displayWidthPx, displayHeightPx,
                        pan.value + event.calculatePan() * newZoom, newZoom,
                    )
                }
                zoom.floatValue = newZoom
                event.changes.forEach { it.consume() }
            }
            // One call covers one gesture and returns once every pointer is lifted.
            if (event.changes.none { it.pressed }) break
        }
    }
}
