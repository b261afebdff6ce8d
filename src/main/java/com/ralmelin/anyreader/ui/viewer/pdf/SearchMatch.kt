package com.ralmelin.anyreader.ui.viewer.pdf

/** A single search hit on a page. */
data class SearchMatch(
    val pageNum: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
