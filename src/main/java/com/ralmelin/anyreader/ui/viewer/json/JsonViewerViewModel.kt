/*
 * Reads a content URI off the main thread and publishes the outcome as a JsonViewerState flow:
 * Loading first, then Loaded with a parsed tree and pretty text, Loaded with raw text and an error
 * when parsing fails, or Error when reading fails.
 */
package com.ralmelin.anyreader.ui.viewer.json

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.anyreader.data.json.JsonParseException
import com.ralmelin.anyreader.data.json.JsonParser
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private const val MAX_CHARS = 20_000_000

class JsonViewerViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<JsonViewerState>(JsonViewerState.Loading)
    val state: StateFlow<JsonViewerState> = _state

    private var loadedUri: String? = null

    fun load(uri: Uri) {
        // A repeat call for the same URI returns at once and leaves the current state unchanged.
        if (loadedUri == uri.toString()) return
        loadedUri = uri.toString()
        _state.value = JsonViewerState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null stream makes error() throw, and the outer catch turns that into
                // Error("Cannot open file").
                val raw = getApplication<Application>().contentResolver.openInputStream(uri)
                    ?.use { it.bufferedReader().readCapped() }
                    ?: error("Cannot open file")
                _state.value = try {
                    val tree = JsonParser.parse(raw)
                    JsonViewerState.Loaded(tree, JsonParser.prettyPrint(tree), error = null)
                } catch (e: JsonParseException) {
                    // Fall back to the raw text and report the parse error.
                    JsonViewerState.Loaded(root = null, pretty = raw, error = "Invalid JSON (${e.message}) — showing raw text")
                }
            } catch (e: Exception) {
                // An exception with no message gets a generic text instead.
                _state.value = JsonViewerState.Error(e.message ?: "Couldn't read file")
            }
        }
    }

    /** Reads until end of input or at least [MAX_CHARS] characters, to bound memory for huge files. */
    private fun BufferedReader.readCapped(): String {
        val sb = StringBuilder()
        val buf = CharArray(8192)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            sb.append(buf, 0, n)
            // The check runs after each append, so the result can pass MAX_CHARS by up to 8191
            // characters, giving 20,008,191 at most.
            if (sb.length >= MAX_CHARS) break
        }
        return sb.toString()
    }
}
