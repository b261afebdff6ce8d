/*
 * Maps each Recents filter to the set of file kinds it lets through.
 */
package com.ralmelin.anyreader.ui.home

import com.ralmelin.anyreader.data.FileKind

/** Groups of file kinds used to filter the Recents list. */
enum class RecentsFilter(val label: String) {
    ALL("All"),
    PDF("PDF"),
    TEXT("Text & code"),
    OFFICE("Office & CSV"),
    DATA("Database");

    /**
     * ALL lets every kind through, so a kind that is in none of these sets shows up only under
     * ALL.
     */
    fun matches(kind: FileKind): Boolean = when (this) {
        ALL -> true
        PDF -> kind == FileKind.PDF
        TEXT -> kind in setOf(FileKind.TEXT, FileKind.LOG, FileKind.JSON, FileKind.MARKDOWN, FileKind.CODE)
        OFFICE -> kind in setOf(FileKind.DOCX, FileKind.XLSX, FileKind.PPTX, FileKind.CSV)
        DATA -> kind == FileKind.SQLITE
    }
}
