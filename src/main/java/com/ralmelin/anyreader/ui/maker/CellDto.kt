/*
 * Serializable mirror of a table cell, with the same fields as Cell but alignment stored as a
 * plain string.
 */
package com.ralmelin.anyreader.ui.maker

import kotlinx.serialization.Serializable

/**
 * Defaults match Cell, so fields missing from decoded data yield an unmerged, left-aligned cell.
 */
@Serializable
data class CellDto(
    val text: String = "",
    val rowSpan: Int = 1,
    val colSpan: Int = 1,
    val covered: Boolean = false,
    val bold: Boolean = false,
    val align: String = "LEFT",
    val textColorArgb: Int = 0xFF212121.toInt(),
    val fillArgb: Int = 0,
)
