/*
 * Callback that restores the previous edit list; it does nothing when the stack is empty.
 */
package com.ralmelin.anyreader.ui.editor

class UndoAction(private val viewModel: PdfEditorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.undo()
    }
}
