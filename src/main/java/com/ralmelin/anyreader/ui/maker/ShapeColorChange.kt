package com.ralmelin.anyreader.ui.maker

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// Applies the picked color to the selected shape's fill or stroke, depending on the current target.
internal class ShapeColorChange(
    private val vm: PdfMakerViewModel,
    private val shapeFillTarget: MutableState<Boolean>,
) : (Color) -> Unit {
    override fun invoke(c: Color) {
        // Target is read on every call, so toggling fill or stroke needs no new instance.
        val fill = shapeFillTarget.value
        if (fill) vm.updateSelectedShape(fillArgb = c.toArgb())
        else vm.updateSelectedShape(strokeArgb = c.toArgb())
    }
}
