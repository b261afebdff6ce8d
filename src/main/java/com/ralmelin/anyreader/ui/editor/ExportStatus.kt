/*
 * Tracks export progress: idle, working, done, or failed with a message.
 */
package com.ralmelin.anyreader.ui.editor

sealed interface ExportStatus {
    data object Idle : ExportStatus
    data object Working : ExportStatus
    data object Done : ExportStatus
    data class Failed(val message: String) : ExportStatus
}
