package com.ralmelin.anyreader.ui.editor

/** A text box added to a page. */
data class TextEdit(
    override val id: Long,
    override val page: Int,
    val x: Float,
    val y: Float,
    val text: String,
    val sizePt: Float,
    val colorArgb: Int,
) : PageEdit
