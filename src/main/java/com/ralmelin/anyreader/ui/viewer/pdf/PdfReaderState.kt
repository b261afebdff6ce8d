package com.ralmelin.anyreader.ui.viewer.pdf

import androidx.pdf.PdfDocument

/** Load lifecycle for a PDF opened in the reader. */
sealed interface PdfReaderState {
    /**
     * Initial state; also set before every load.
     */
    data object Loading : PdfReaderState
    /** Document is protected; show the password prompt. [wrongAttempt] flags a previous bad guess. */
    data class PasswordRequired(val wrongAttempt: Boolean) : PdfReaderState
    /**
     * Owns the open document; closed in onCleared.
     */
    data class Loaded(val document: PdfDocument) : PdfReaderState
    data class Error(val message: String) : PdfReaderState
}
