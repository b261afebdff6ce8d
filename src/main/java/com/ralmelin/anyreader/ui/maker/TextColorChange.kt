package com.ralmelin.anyreader.ui.maker

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// Stores the picked color and, when a text element is selected, applies it to that element.
internal class TextColorChange(
    private val selected: MakerElement?,
    private val vm: PdfMakerViewModel,
    private val currentColor: MutableState<Color>,
) : (Color) -> Unit {
    override fun invoke(c: Color) {
        // The pick is stored even when no text element is selected.
        currentColor.value = c
        // Type check uses the selection captured at construction, while the view model updates its
        // own current selection.
        if (selected is TextElement) vm.updateSelectedText(colorArgb = c.toArgb())
    }
}
