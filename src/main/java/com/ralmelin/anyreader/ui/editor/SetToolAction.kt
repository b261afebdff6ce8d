/*
 * Callback that passes a tool choice to the view model, which clears the selection.
 */
package com.ralmelin.anyreader.ui.editor

class SetToolAction(private val viewModel: PdfEditorViewModel) : (EditorTool) -> Unit {
    override fun invoke(tool: EditorTool) {
        viewModel.setTool(tool)
    }
}
