package com.ralmelin.anyreader.ui.maker

/** A vector shape. */
data class ShapeElement(
    override val id: Long,
    override val page: Int,
    override val x: Float,
    override val y: Float,
    val widthPt: Float,
    val heightPt: Float,
    val shape: MakerShape,
    val fillArgb: Int,
    val strokeArgb: Int,
    val strokeWidthPt: Float,
    val cornerRadiusPt: Float = 0f,
) : MakerElement
