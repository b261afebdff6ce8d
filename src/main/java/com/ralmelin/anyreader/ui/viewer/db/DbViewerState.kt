/*
 * Database viewer states: loading, an error message, or table names with optional selected-table
 * data.
 */
package com.ralmelin.anyreader.ui.viewer.db

sealed interface DbViewerState {
    data object Loading : DbViewerState
    data class Error(val message: String) : DbViewerState
    data class Loaded(
        val tables: List<String>,
        val selectedTable: TableData?,
        val loadingTable: Boolean
    ) : DbViewerState
}
