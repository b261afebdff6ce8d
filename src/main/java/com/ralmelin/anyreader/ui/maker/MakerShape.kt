package com.ralmelin.anyreader.ui.maker

/**
 * Shape kinds the maker supports.
 */
enum class MakerShape(val label: String) {
    RECT("Rectangle"),
    ELLIPSE("Ellipse"),
    LINE("Line"),
    ARROW("Arrow"),
}
