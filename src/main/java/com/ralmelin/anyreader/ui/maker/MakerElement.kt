package com.ralmelin.anyreader.ui.maker

/**
 * In-memory model for Any Maker's elements: every element sits on a page
 * at an (x, y) position.
 */
sealed interface MakerElement {
    val id: Long
    /**
     * Zero-based page index, since MakerUiState starts with currentPage 0 and pageCount 1.
     */
    val page: Int
    val x: Float
    val y: Float
}
