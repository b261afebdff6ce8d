/*
 * Immutable snapshot of the editor screen: page, edits, tool, undo and export progress.
 */
package com.ralmelin.anyreader.ui.editor

import android.graphics.Bitmap

/**
 * Defaults describe a screen still loading, with no page, edits or selection.
 */
data class EditorUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val pageCount: Int = 0,
    val currentPage: Int = 0,
    val pageBitmap: Bitmap? = null,
    val pageWidthPts: Float = 1f,
    val pageHeightPts: Float = 1f,
    val edits: List<PageEdit> = emptyList(),
    /** Id of the selected edit, if any. */
    val selectedEditId: Long? = null,
    val tool: EditorTool = EditorTool.MOVE,
    val canUndo: Boolean = false,
    val export: ExportStatus = ExportStatus.Idle,
)
