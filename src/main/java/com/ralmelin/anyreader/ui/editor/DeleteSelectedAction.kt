/*
 * Callback that deletes the view model's selected edit, if any.
 */
package com.ralmelin.anyreader.ui.editor

class DeleteSelectedAction(private val viewModel: PdfEditorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.deleteSelected()
    }
}
