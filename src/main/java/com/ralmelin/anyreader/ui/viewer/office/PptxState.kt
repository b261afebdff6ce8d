/*
 * Outcome of loading a slide deck: still loading, the parsed slides, or an error message.
 */
package com.ralmelin.anyreader.ui.viewer.office

import com.ralmelin.anyreader.data.office.PptxParser

internal sealed interface PptxState {
    data object Loading : PptxState
    data class Loaded(val slides: List<PptxParser.Slide>) : PptxState
    data class Error(val message: String) : PptxState
}
