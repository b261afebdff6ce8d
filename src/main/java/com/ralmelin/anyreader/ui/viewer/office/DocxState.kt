package com.ralmelin.anyreader.ui.viewer.office

import com.ralmelin.anyreader.data.office.DocxParser

/**
 * Internal, so the viewer screen and its loader in this module can create and match these states.
 */
internal sealed interface DocxState {
    data object Loading : DocxState
    data class Loaded(val blocks: List<DocxParser.Block>) : DocxState
    data class Error(val message: String) : DocxState
}
