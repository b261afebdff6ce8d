package com.ralmelin.anyreader.ui.viewer.pdf

import androidx.compose.runtime.MutableIntState

/** Run a search and reset the current-match pointer in one step. */
internal suspend fun searchAndResetMatch(
    model: PdfReaderViewModel,
    query: String,
    currentMatch: MutableIntState,
) {
    model.search(query)
    // Reset only after the new match list is published.
    currentMatch.intValue = 0
}
