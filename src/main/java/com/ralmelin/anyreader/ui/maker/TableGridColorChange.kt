/*
 * Converts each picked Compose Color to an ARGB Int with toArgb and passes it to
 * PdfMakerViewModel.setTableGridColor.
 */
package com.ralmelin.anyreader.ui.maker

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal class TableGridColorChange(private val vm: PdfMakerViewModel) : (Color) -> Unit {
    override fun invoke(c: Color) = vm.setTableGridColor(c.toArgb())
}
