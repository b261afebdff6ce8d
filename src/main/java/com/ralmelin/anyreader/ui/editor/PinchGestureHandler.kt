/*
 * Pointer-input handler that runs pinchGestureLoop once for each gesture via awaitEachGesture. It
 * hands the loop the shared zoom and pan state and the display size in pixels.
 */
package com.ralmelin.anyreader.ui.editor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PinchGestureHandler(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val displayWidthPx: Float,
    private val displayHeightPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture(pinchGestureLoop(zoom, pan, displayWidthPx, displayHeightPx))
    }
}
