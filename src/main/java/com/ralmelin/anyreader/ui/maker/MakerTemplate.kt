package com.ralmelin.anyreader.ui.maker

/**
 * Starter templates a new document can be created from.
 */
enum class MakerTemplate(val label: String) {
    BLANK("Blank"),
    IDENTITY("Identity"),
}
