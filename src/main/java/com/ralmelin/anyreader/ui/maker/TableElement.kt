/*
 * Holds a table as rows of cells with per-column widths and per-row heights, and finds its size
 * and each cell's origin by summing those lists from x and y.
 */
package com.ralmelin.anyreader.ui.maker

/** A grid-based table. */
data class TableElement(
    override val id: Long,
    override val page: Int,
    override val x: Float,
    override val y: Float,
    val cells: List<List<Cell>>,
    val colWidths: List<Float>,
    val rowHeights: List<Float>,
    val fontSizePt: Float,
    val gridColorArgb: Int,
) : MakerElement {
    val rows get() = cells.size
    val cols get() = colWidths.size
    val totalWidth get() = colWidths.sum()
    val totalHeight get() = rowHeights.sum()
    /**
     * Adds the widths of the columns before c, so with x = 10 and widths 50, 30, 20, colX(2) is
     * 90; colX(cols) gives the right edge.
     */
    fun colX(c: Int) = x + colWidths.take(c).sum()
    fun rowY(r: Int) = y + rowHeights.take(r).sum()
}
