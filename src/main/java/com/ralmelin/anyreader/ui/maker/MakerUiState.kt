/*
 * Immutable snapshot of the maker screen: page setup, elements, selection, undo and redo
 * availability, unsaved-changes flag and export progress.
 */
package com.ralmelin.anyreader.ui.maker

import com.ralmelin.anyreader.ui.editor.ExportStatus

/**
 * Defaults give one white 595 by 842 point page titled Untitled, with currentPage 0 as its first
 * index.
 */
data class MakerUiState(
    val title: String = "Untitled",
    val pageWidthPts: Float = 595f,
    val pageHeightPts: Float = 842f,
    val pageBackgroundArgb: Int = 0xFFFFFFFF.toInt(),
    val pageCount: Int = 1,
    val currentPage: Int = 0,
    val elements: List<MakerElement> = emptyList(),
    val selectedId: Long? = null,
    /** When non-null, a table cell is individually selected. */
    val cellSelection: CellSelection? = null,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val dirty: Boolean = false,
    val export: ExportStatus = ExportStatus.Idle,
)
