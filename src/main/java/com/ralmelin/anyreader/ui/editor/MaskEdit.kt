package com.ralmelin.anyreader.ui.editor

import android.graphics.RectF

/** A whiteout rectangle drawn over existing content. */
data class MaskEdit(
    override val id: Long,
    override val page: Int,
    val rect: RectF,
) : PageEdit
