/*
 * Holds a table's loaded rows, column names, total row count and paging flag.
 */
package com.ralmelin.anyreader.ui.viewer.db

data class TableData(
    val name: String,
    val columns: List<String>,
    val rows: List<List<String?>>,
    val totalRows: Long,
    val hasMore: Boolean,
)
