/*
 * The CSV viewer is either loading, failed with a message, or holding a parsed table.
 */
package com.ralmelin.anyreader.ui.viewer.csv

import com.ralmelin.anyreader.data.csv.CsvParser

sealed interface CsvViewerState {
    data object Loading : CsvViewerState
    data class Error(val message: String) : CsvViewerState
    data class Loaded(val table: CsvParser.Table) : CsvViewerState
}
