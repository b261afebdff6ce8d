/*
 * Copies a picked SQLite file into the app cache, opens it read-only, lists its tables and views,
 * and pages through the rows of one chosen table. load starts the process and then selects the
 * first table name in sorted order. selectTable and loadMoreRows both read through queryTable on
 * the IO dispatcher and publish results to one StateFlow. requestedTable is shared by these
 * coroutines so that a result for a table that is no longer selected is dropped. onCleared closes
 * the database and deletes the cached copy.
 */
package com.ralmelin.anyreader.ui.viewer.db

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Rows fetched per query, so a 450-row table is read as pages of 200, 200 and then 50.
 */
private const val PAGE_SIZE = 200

class DbViewerViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<DbViewerState>(DbViewerState.Loading)
    val state: StateFlow<DbViewerState> = _state

    private var db: SQLiteDatabase? = null
    private var cacheFile: File? = null
    private var loadedUri: String? = null
    // The table last selected; a load for another table that ends later leaves the state alone.
    @Volatile private var requestedTable: String? = null

    fun load(uri: Uri) {
        // A repeat call with the same URI string returns without copying again. loadedUri is set
        // before the copy, so a failed load is not retried for that URI.
        if (loadedUri == uri.toString()) return
        loadedUri = uri.toString()
        _state.value = DbViewerState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val ctx = getApplication<Application>()
                // Copy to cache so SQLiteDatabase can open it (no content:// URIs)
                val cacheDir = File(ctx.cacheDir, "db_preview").also { it.mkdirs() }
                // The name comes from the URI string's hashCode, so the same URI maps to the same
                // cache file and a later copy overwrites it.
                val file = File(cacheDir, "preview_${uri.toString().hashCode()}.db")
                // A null stream from openInputStream becomes an exception, which ends in the Error
                // state below.
                ctx.contentResolver.openInputStream(uri)
                    ?.use { inp -> FileOutputStream(file).use { inp.copyTo(it) } }
                    ?: throw IllegalStateException("Cannot open file")
                cacheFile = file
                val database = SQLiteDatabase.openDatabase(
                    file.absolutePath, null, SQLiteDatabase.OPEN_READONLY
                )
                db = database
                // Internal sqlite_ tables are excluded, and the sort order decides which table is
                // selected first.
                val tables = database.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type IN ('table','view') " +
                        "AND name NOT LIKE 'sqlite_%' ORDER BY name",
                    null,
                ).use { cursor ->
                    val names = mutableListOf<String>()
                    while (cursor.moveToNext()) names.add(cursor.getString(0))
                    names
                }
                // Loaded must be set before selectTable runs, because selectTable returns early
                // unless the state is Loaded.
                _state.value = DbViewerState.Loaded(tables = tables, selectedTable = null, loadingTable = false)
                tables.firstOrNull()?.let { selectTable(it) }
            } catch (e: Exception) {
                // An exception with a null message gets the fallback text instead.
                _state.value = DbViewerState.Error(
                    "Couldn't open database: ${e.message ?: "not a valid SQLite file (it may be encrypted)"}"
                )
            }
        }
    }

    fun selectTable(table: String) {
        val current = _state.value as? DbViewerState.Loaded ?: return
        requestedTable = table
        // The result is copied onto this snapshot, which keeps the table list and replaces only
        // the selected table.
        _state.value = current.copy(loadingTable = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val data = queryTable(table, PAGE_SIZE)
                if (requestedTable == table) _state.value = current.copy(selectedTable = data, loadingTable = false)
            } catch (e: Exception) {
                if (requestedTable == table) _state.value = DbViewerState.Error("Couldn't read table $table: ${e.message}")
            }
        }
    }

    fun loadMoreRows() {
        val current = _state.value as? DbViewerState.Loaded ?: return
        val sel = current.selectedTable ?: return
        // Prevents overlapping page loads and stops once the last page is known.
        if (!sel.hasMore || current.loadingTable) return
        _state.value = current.copy(loadingTable = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The offset equals the rows already held, so with 200 rows shown the next query
                // uses OFFSET 200.
                val next = queryTable(sel.name, PAGE_SIZE, offset = sel.rows.size)
                if (requestedTable == sel.name) _state.value = current.copy(
                    selectedTable = sel.copy(rows = sel.rows + next.rows, hasMore = next.hasMore),
                    loadingTable = false,
                )
            } catch (_: Exception) {
                // A failed page only clears the loading flag, so the rows already shown stay.
                if (requestedTable == sel.name) _state.value = current.copy(loadingTable = false)
            }
        }
    }

    private fun queryTable(table: String, limit: Int, offset: Int = 0): TableData {
        val database = db ?: throw IllegalStateException("Database closed")
        // Quotes the name as an identifier and doubles inner quotes, so my"tbl becomes "my""tbl".
        val quoted = '"' + table.replace("\"", "\"\"") + '"'
        // The total comes from a separate COUNT(*), and an empty cursor gives 0.
        val total = database.rawQuery("SELECT COUNT(*) FROM $quoted", null).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        val columns = mutableListOf<String>()
        val rows = mutableListOf<List<String?>>()
        database.rawQuery("SELECT * FROM $quoted LIMIT $limit OFFSET $offset", null).use { cursor ->
            columns.addAll(cursor.columnNames)
            while (cursor.moveToNext()) {
                val row = MutableList<String?>(cursor.columnCount) { i ->
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        // A 1024-byte blob shows as "[BLOB 1024 B]", and other non-null types are
                        // read as strings.
                        Cursor.FIELD_TYPE_BLOB -> "[BLOB ${cursor.getBlob(i).size} B]"
                        else -> cursor.getString(i)
                    }
                }
                rows.add(row)
            }
        }
        // At offset 200 with 200 rows read and a total of 450, 400 < 450 gives true. At offset 400
        // with 50 rows read, 450 < 450 gives false.
        return TableData(table, columns, rows, total, offset + rows.size < total)
    }

    override fun onCleared() {
        // Each step is wrapped separately, so a failing close still lets the file be deleted.
        runCatching { db?.close() }
        runCatching { cacheFile?.delete() }
    }
}
