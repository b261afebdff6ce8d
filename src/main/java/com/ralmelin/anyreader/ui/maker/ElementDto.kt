/*
 * Holds one flat, serializable record whose fields cover text, image, shape and table content for
 * an element placed on a page.
 */
package com.ralmelin.anyreader.ui.maker

import kotlinx.serialization.Serializable

/**
 * Decoding with kotlinx.serialization fills any absent property from these defaults, so input
 * missing some fields still loads; type is a plain string, and nothing here checks that the fields
 * that are set match it.
 */
@Serializable
data class ElementDto(
    val type: String, val id: Long, val page: Int,
    val x: Float, val y: Float,
    val text: String? = null, val sizePt: Float? = null, val colorArgb: Int? = null,
    val bold: Boolean = false, val italic: Boolean = false, val underline: Boolean = false,
    val align: String? = null, val widthPt: Float = 0f, val family: String? = null,
    val imageId: String? = null, val w: Float? = null, val h: Float? = null,
    val opacity: Float = 1f, val cornerRadiusPt: Float = 0f,
    val borderWidthPt: Float = 0f, val borderColorArgb: Int = 0xFF212121.toInt(),
    val shape: String? = null, val fillArgb: Int = 0, val strokeArgb: Int = 0xFF212121.toInt(),
    val strokeWidthPt: Float = 2f,
    val cells: List<List<CellDto>>? = null, val colWidths: List<Float>? = null,
    val rowHeights: List<Float>? = null, val fontSizePt: Float? = null, val gridColorArgb: Int? = null,
)
