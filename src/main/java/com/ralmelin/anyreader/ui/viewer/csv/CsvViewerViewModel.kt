/*
 * Reads a CSV document from a content URI on the IO dispatcher, parses it with CsvParser, and
 * publishes Loading, Error or Loaded through a StateFlow. Because load skips a URI it has already
 * started, repeated calls for the same file do not reread it.
 */
package com.ralmelin.anyreader.ui.viewer.csv

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.anyreader.data.csv.CsvParser
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Upper bound on characters read from a CSV file before reading stops.
private const val MAX_CHARS = 25_000_000

class CsvViewerViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<CsvViewerState>(CsvViewerState.Loading)
    val state: StateFlow<CsvViewerState> = _state
    private var loadedUri: String? = null

    fun load(uri: Uri) {
        // The URI is recorded before reading, so calling load again after a failed load of the
        // same file does not retry it.
        if (loadedUri == uri.toString()) return
        loadedUri = uri.toString()
        _state.value = CsvViewerState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val stream = getApplication<Application>().contentResolver
                    .openInputStream(uri) ?: error("Cannot open file")
                val text = stream.use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).readCapped()
                }
                val table = CsvParser.parse(text)
                // An empty header is reported as an error instead of an empty table.
                _state.value = if (table.header.isEmpty()) {
                    CsvViewerState.Error("This file has no rows to display")
                } else {
                    CsvViewerState.Loaded(table)
                }
            } catch (e: Exception) {
                _state.value = CsvViewerState.Error(e.message ?: "Couldn't read CSV file")
            }
        }
    }

    private fun BufferedReader.readCapped(): String = buildString {
        val buffer = CharArray(8192)
        while (true) {
            val n = read(buffer)
            if (n < 0) break
            append(buffer, 0, n)
            // The cap is checked after appending, so the text can exceed MAX_CHARS by up to 8191
            // characters.
            if (length >= MAX_CHARS) break
        }
    }
}
