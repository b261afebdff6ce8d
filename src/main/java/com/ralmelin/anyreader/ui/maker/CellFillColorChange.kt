package com.ralmelin.anyreader.ui.maker

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// Applies the picked color to the selected cells' fill or border, depending on the current target.
internal class CellFillColorChange(
    private val vm: PdfMakerViewModel,
    private val cellFillTarget: MutableState<Boolean>,
) : (Color) -> Unit {
    override fun invoke(c: Color) {
        // Read per call: true styles the cells' fill, false their border color, which is the
        // table's grid color (cells hold no border color of their own).
        val fill = cellFillTarget.value
        if (fill) vm.styleSelectedCells(fillArgb = c.toArgb())
        else vm.setTableGridColor(c.toArgb())
    }
}
