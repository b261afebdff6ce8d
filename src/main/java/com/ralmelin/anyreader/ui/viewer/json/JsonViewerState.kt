/*
 * Lists the JSON viewer's screen states.
 */
package com.ralmelin.anyreader.ui.viewer.json

import com.ralmelin.anyreader.data.json.JsonNode

sealed interface JsonViewerState {
    data object Loading : JsonViewerState
    /**
     * When parsing fails, root is null, pretty holds the raw text and error explains why.
     */
    data class Loaded(val root: JsonNode?, val pretty: String, val error: String?) : JsonViewerState
    data class Error(val message: String) : JsonViewerState
}
