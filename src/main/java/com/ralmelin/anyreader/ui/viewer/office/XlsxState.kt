/*
 * Outcome of loading a spreadsheet: still loading, loaded, or failed with an error message.
 */
package com.ralmelin.anyreader.ui.viewer.office

import com.ralmelin.anyreader.data.office.XlsxParser
import java.io.File

internal sealed interface XlsxState {
    data object Loading : XlsxState
    /**
     * Holds the file and its sheet list beside a selected sheet index; that sheet's data may be
     * null.
     */
    data class Loaded(
        val file: File,
        val sheets: List<XlsxParser.Sheet>,
        val selectedSheet: Int,
        val data: XlsxParser.SheetData?
    ) : XlsxState
    data class Error(val message: String) : XlsxState
}
