package com.ralmelin.anyreader.ui.editor

import android.graphics.PointF
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap to request a new text block at the tapped page point. */
internal class TapRequestTextHandler(
    private val onRequestText: (PointF) -> Unit,
    private val scale: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The callback gets the tap after toPage with the current scale, never the raw pointer
        // offset.
        detectTapGestures(onTap = { o -> onRequestText(toPage(scale, o)) })
    }
}
