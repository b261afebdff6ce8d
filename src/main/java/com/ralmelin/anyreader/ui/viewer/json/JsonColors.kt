package com.ralmelin.anyreader.ui.viewer.json

import androidx.compose.ui.graphics.Color

/**
 * One colour per kind of JSON token; object keys get their own colour.
 */
private data class JsonColors(
    val key: Color,
    val string: Color,
    val number: Color,
    val literal: Color,
    val punctuation: Color,
)
