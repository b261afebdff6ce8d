package com.ralmelin.anyreader.ui.viewer.json

import com.ralmelin.anyreader.data.json.JsonNode

/** A visible line in the collapsible tree. */
private data class JsonRow(
    val path: String,
    val depth: Int,
    val key: String?,
    val node: JsonNode,
    val expandable: Boolean,
    val expanded: Boolean,
)
