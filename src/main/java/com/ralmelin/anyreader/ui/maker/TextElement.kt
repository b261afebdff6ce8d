package com.ralmelin.anyreader.ui.maker

/** A free-positioned piece of text. */
data class TextElement(
    override val id: Long,
    override val page: Int,
    override val x: Float,
    override val y: Float,
    val text: String,
    val sizePt: Float,
    val colorArgb: Int,
    val bold: Boolean,
    val italic: Boolean,
    val underline: Boolean = false,
    val align: MakerTextAlign = MakerTextAlign.LEFT,
    val widthPt: Float = 0f,
    val family: MakerFontFamily,
) : MakerElement
