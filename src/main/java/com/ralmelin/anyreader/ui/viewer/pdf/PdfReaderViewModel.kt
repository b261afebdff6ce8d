/*
 * Opens a PDF through a sandboxed loader and publishes the outcome as a state flow that moves from
 * Loading to Loaded, PasswordRequired or Error. load closes any open document before it starts a
 * new open. A password failure becomes a prompt state that records whether a password was
 * supplied. search reads the document only while Loaded, runs on the IO dispatcher, flattens
 * per-page hits into one list of rectangles and publishes it to searchMatches. onCleared closes
 * whatever document is still loaded.
 */
package com.ralmelin.anyreader.ui.viewer.pdf

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.pdf.PdfPasswordException
import androidx.pdf.SandboxedPdfLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Drives document loading (incl. encrypted PDFs) and in-document find for the reader. */
class PdfReaderViewModel(application: Application) : AndroidViewModel(application) {

    private val loader = SandboxedPdfLoader(application)

    private val _state = MutableStateFlow<PdfReaderState>(PdfReaderState.Loading)
    val state: StateFlow<PdfReaderState> = _state

    private val _searchMatches = MutableStateFlow<List<SearchMatch>>(emptyList())
    val searchMatches: StateFlow<List<SearchMatch>> = _searchMatches

    /**
     * Set only after a successful open and never cleared, so it can still name an old URI after a
     * failure.
     */
    private var loadedUri: String? = null

    /** Load [uri], optionally with a password. Re-entrant calls for the same URI are no-ops once loaded. */
    fun load(uri: Uri, password: String? = null) {
        // Both checks are needed: after an error loadedUri may still match, but the state is not
        // Loaded, so the open is retried.
        if (loadedUri == uri.toString() && _state.value is PdfReaderState.Loaded) return
        // Another URI replaces the open document, which is closed as in onCleared.
        val previous = (_state.value as? PdfReaderState.Loaded)?.document
        // Loading is published before close, so observers never see Loaded holding a closed
        // document.
        _state.value = PdfReaderState.Loading
        runCatching { previous?.close() }
        viewModelScope.launch {
            try {
                val document = loader.openDocument(uri, password)
                loadedUri = uri.toString()
                _state.value = PdfReaderState.Loaded(document)
            } catch (_: PdfPasswordException) {
                // Opening with no password gives a plain prompt; a rejected retry such as "x"
                // gives wrongAttempt = true.
                _state.value = PdfReaderState.PasswordRequired(wrongAttempt = password != null)
            } catch (e: Exception) {
                _state.value = PdfReaderState.Error(e.message ?: "Couldn't open this PDF")
            }
        }
    }

    /** Find all matches for [query] across the loaded document. Returns an empty list if not loaded. */
    suspend fun search(query: String): List<SearchMatch> {
        val doc = (_state.value as? PdfReaderState.Loaded)?.document ?: return emptyList()
        // A blank query clears the published matches, while the not-loaded return above leaves
        // them as they were.
        if (query.isBlank()) { _searchMatches.value = emptyList(); return emptyList() }
        return withContext(Dispatchers.IO) {
            val hitMap = doc.searchDocument(query, 0 until doc.pageCount)
            val flattened = mutableListOf<SearchMatch>()
            for (i in 0 until hitMap.size()) {
                val pageNum = hitMap.keyAt(i)
                for (hit in hitMap.valueAt(i)) {
                    // Each bounding rectangle becomes its own SearchMatch, so a hit spanning two
                    // rectangles yields two entries.
                    for (b in hit.bounds) {
                        flattened += SearchMatch(pageNum, b.left, b.top, b.right, b.bottom)
                    }
                }
            }
            _searchMatches.value = flattened
            flattened
        }
    }

    fun clearSearch() { _searchMatches.value = emptyList() }

    override fun onCleared() {
        runCatching {
            (_state.value as? PdfReaderState.Loaded)?.document?.close()
        }
    }
}
