package com.ralmelin.anyreader.ui.editor

import android.graphics.PointF

/** Freehand or highlighter stroke. */
data class InkEdit(
    override val id: Long,
    override val page: Int,
    val points: List<PointF>,
    val strokeWidthPt: Float,
    val colorArgb: Int,
    val isHighlight: Boolean,
) : PageEdit
