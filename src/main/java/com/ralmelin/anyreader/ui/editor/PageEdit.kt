package com.ralmelin.anyreader.ui.editor

/** An edit on one page. */
sealed interface PageEdit {
    /**
     * Matched against EditorUiState.selectedEditId to find the selected edit.
     */
    val id: Long
    val page: Int
}
