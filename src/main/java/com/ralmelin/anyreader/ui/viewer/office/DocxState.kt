package com.ralmelin.anyreader.ui.viewer.office

import com.ralmelin.anyreader.data.office.DocxParser

/**
 * Private top-level, so only this file can create or match these states.
 */
private sealed interface DocxState {
    data object Loading : DocxState
    data class Loaded(val blocks: List<DocxParser.Block>) : DocxState
    data class Error(val message: String) : DocxState
}
