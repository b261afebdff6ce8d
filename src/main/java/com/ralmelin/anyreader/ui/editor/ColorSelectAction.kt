/*
 * Color-picker callback that always stores the chosen color as the current drawing color, and also
 * sends it to the view model when an edit is selected.
 */
package com.ralmelin.anyreader.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class ColorSelectAction(
    private val viewModel: PdfEditorViewModel,
    private val currentColor: MutableState<Color>,
    private val state: State<EditorUiState>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        currentColor.value = color
        // Only a text edit changes color; any other selected edit passes through
        // updateSelectedText unchanged.
        if (state.value.selectedEditId != null) {
            viewModel.updateSelectedText(colorArgb = color.toArgb())
        }
    }
}
