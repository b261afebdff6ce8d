package com.ralmelin.anyreader.ui.maker

/** A rectangular selection of cells inside one table (grid coords, inclusive). */
data class CellSelection(
    val tableId: Long,
    val r0: Int, val c0: Int, val r1: Int, val c1: Int,
) {
    /**
     * Corners may come in any order (dragging from (3,2) to (1,0)), so edges are normalized with
     * min/max.
     */
    val top get() = minOf(r0, r1)
    val bottom get() = maxOf(r0, r1)
    val left get() = minOf(c0, c1)
    val right get() = maxOf(c0, c1)
    val isSingle get() = top == bottom && left == right

    /** True if the selection lies within a single column. */
    val singleColumn get() = left == right
    /** True if the selection lies within a single row. */
    val singleRow get() = top == bottom

    /**
     * Both edges are inclusive.
     */
    fun contains(r: Int, c: Int) = r in top..bottom && c in left..right
}
