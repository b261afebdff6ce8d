/*
 * Reads a document from a content URI on the IO dispatcher, turns it into lines (optionally
 * reformatting JSON first) and publishes the result through state. It also writes edited text back
 * and reports progress through saveStatus. A repeat load with the same URI string returns at once,
 * whatever the earlier outcome. textForEditing hands out text only after a complete, untruncated
 * load within the size limit. saveStatus keeps its last outcome until acknowledgeSave resets it.
 */
package com.ralmelin.anyreader.ui.viewer.text

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caps only the plain-text path; pretty-printed JSON is never truncated.
 */
private const val MAX_LINES = 100_000

/** In-app editing is refused above this many characters. */
private const val MAX_EDIT_CHARS = 500_000

class TextViewerViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<TextViewerState>(TextViewerState.Loading)
    val state: StateFlow<TextViewerState> = _state

    private val _saveStatus = MutableStateFlow<SaveStatus>(SaveStatus.Idle)
    val saveStatus: StateFlow<SaveStatus> = _saveStatus

    /**
     * Compared as a string, so the same document written as a different URI string counts as a new
     * load.
     */
    private var loadedUri: String? = null

    fun load(uri: Uri, prettyPrintJson: Boolean) {
        if (loadedUri == uri.toString()) return       // this URI was already loaded
        loadedUri = uri.toString()
        // Set before the coroutine starts, so observers see Loading at once.
        _state.value = TextViewerState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null stream becomes an IllegalStateException, caught below and shown as Error.
                val input = getApplication<Application>().contentResolver.openInputStream(uri)
                    ?: error("Cannot open file")

                if (prettyPrintJson) {
                    // JSON needs the whole document to reformat.
                    val raw = input.bufferedReader().use { it.readText() }
                    // prettyPrint does not throw: on failure it returns the raw text plus a
                    // message.
                    val (formatted, jsonError) = prettyPrint(raw)
                    _state.value = TextViewerState.Loaded(
                        lines = formatted.lines(),
                        truncated = false,
                        jsonError = jsonError,
                    )
                } else {
                    val lines = ArrayList<String>(1024)
                    var truncated = false
                    // useLines closes the reader after the loop, including after the break.
                    input.bufferedReader().useLines { seq ->
                        for (line in seq) {
                            // Checked before adding, so at most MAX_LINES are kept; a file of
                            // exactly 100,000 lines ends the loop without setting truncated.
                            if (lines.size >= MAX_LINES) { truncated = true; break }
                            lines.add(line)
                        }
                    }
                    _state.value = TextViewerState.Loaded(lines, truncated, null)
                }
            } catch (e: Exception) {
                _state.value = TextViewerState.Error(e.message ?: "Failed to read file")
            }
        }
    }

    /**
     * The text the in-app editor should load, or null if nothing is fully
     * loaded or the text is too large to edit.
     */
    fun textForEditing(): String? {
        val loaded = _state.value as? TextViewerState.Loaded ?: return null
        if (loaded.truncated) return null
        // Counts one newline per line, one more than the joined length: ["ab","c"] gives 5, while
        // "ab\nc" has 4 characters.
        val approxChars = loaded.lines.sumOf { it.length + 1 }
        if (approxChars > MAX_EDIT_CHARS) return null
        // Lines are rejoined with "\n" only, so the original line endings are not kept.
        return loaded.lines.joinToString("\n")
    }

    /** Writes [text] to [uri]. */
    fun save(uri: Uri, text: String) = write(uri, text, savedAs = false)

    /** Writes [text] to [uri], reported as a save-as. */
    fun saveAs(uri: Uri, text: String) = write(uri, text, savedAs = true)

    private fun write(uri: Uri, text: String, savedAs: Boolean) {
        // Set before launching, so the caller sees Working immediately.
        _saveStatus.value = SaveStatus.Working
        viewModelScope.launch(Dispatchers.IO) {
            // After a successful write, the view shows the saved text, untruncated and with any
            // JSON error cleared; loadedUri is left unchanged.
            try {
                // "wt" = write + truncate.
                getApplication<Application>().contentResolver
                    .openOutputStream(uri, "wt")
                    ?.use { os -> os.bufferedWriter().use { it.write(text) } }
                    ?: error("Cannot write to this document")
                // Show the saved text in the view.
                _state.value = TextViewerState.Loaded(
                    lines = text.lines(),
                    truncated = false,
                    jsonError = null,
                )
                _saveStatus.value = SaveStatus.Saved(savedAs)
            } catch (e: SecurityException) {
                // needsSaveAs is set so the caller can offer saveAs to a different URI.
                _saveStatus.value = SaveStatus.Failed(
                    message = "No write permission for this file",
                    needsSaveAs = true,
                )
            } catch (e: Exception) {
                // Covers other failures, including the null stream turned into an error above.
                _saveStatus.value = SaveStatus.Failed(e.message ?: "Couldn't save", needsSaveAs = false)
            }
        }
    }

    fun acknowledgeSave() {
        _saveStatus.value = SaveStatus.Idle
    }

    /**
     * Returns the text to show and an error message, which is null only when the text was
     * reformatted.
     */
    private fun prettyPrint(raw: String): Pair<String, String?> {
        // Trimming is used only to pick the parser; the parser is given the untrimmed raw text.
        val trimmed = raw.trimStart()
        return try {
            when {
                // Indents four spaces per level, e.g. {"a":1} becomes three lines with "a": 1
                // indented.
                trimmed.startsWith("{") -> JSONObject(raw).toString(4) to null
                trimmed.startsWith("[") -> JSONArray(raw).toString(4) to null
                else -> raw to "Not a JSON object or array — showing raw content"
            }
        } catch (e: Exception) {
            // Parse failures keep the raw text and report the parser's message.
            raw to "Invalid JSON (${e.message}) — showing raw content"
        }
    }
}
