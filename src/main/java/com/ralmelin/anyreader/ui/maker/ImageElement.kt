package com.ralmelin.anyreader.ui.maker

/**
 * Raster image element. Doesn't carry pixel data; [imageId] references
 * the stored image instead.
 */
data class ImageElement(
    override val id: Long,
    override val page: Int,
    override val x: Float,
    override val y: Float,
    val widthPt: Float,
    val heightPt: Float,
    val imageId: String,
    val opacity: Float = 1f,
    val cornerRadiusPt: Float = 0f,
    val borderWidthPt: Float = 0f,
    val borderColorArgb: Int = 0xFF212121.toInt(),
) : MakerElement
