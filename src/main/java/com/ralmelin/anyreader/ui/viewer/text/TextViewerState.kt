package com.ralmelin.anyreader.ui.viewer.text

sealed interface TextViewerState {
    data object Loading : TextViewerState
    data class Error(val message: String) : TextViewerState
    /**
     * truncated means a plain read stopped at the line cap before reaching the end.
     */
    data class Loaded(
        val lines: List<String>,
        val truncated: Boolean,
        /** Non-null when we tried to pretty-print JSON but failed; content is shown raw. */
        val jsonError: String? = null,
    ) : TextViewerState
}
