package com.ralmelin.anyreader.ui.maker

/** A single table cell, covering a rectangular span of grid slots. */
data class Cell(
    val text: String = "",
    /** How many rows this cell's box spans. 1 = normal. */
    val rowSpan: Int = 1,
    /** How many columns this cell's box spans. 1 = normal. */
    val colSpan: Int = 1,
    /** True if this slot is merged into another cell. */
    val covered: Boolean = false,
    val bold: Boolean = false,
    val align: MakerTextAlign = MakerTextAlign.LEFT,
    /** Per-cell text color. Near-black by default. */
    val textColorArgb: Int = 0xFF212121.toInt(),
    /** Cell fill color. Transparent by default. */
    val fillArgb: Int = 0,
)
