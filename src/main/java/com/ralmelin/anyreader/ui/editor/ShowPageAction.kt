/*
 * Callback that asks the view model to render a page; the view model clamps the index.
 */
package com.ralmelin.anyreader.ui.editor

class ShowPageAction(private val viewModel: PdfEditorViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.showPage(page)
    }
}
