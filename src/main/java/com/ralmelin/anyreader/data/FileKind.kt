/*
 * Lists each file type the app distinguishes, with a long label and a short badge. It is
 * serializable so a kind can be stored, and UNKNOWN serves as the fallback.
 */
package com.ralmelin.anyreader.data

import kotlinx.serialization.Serializable

@Serializable
enum class FileKind(val label: String, val badge: String) {
    PDF("PDF document", "PDF"),
    SQLITE("SQLite database", "DB"),
    TEXT("Text file", "TXT"),
    CSV("CSV table", "CSV"),
    LOG("Log file", "LOG"),
    JSON("JSON file", "JSON"),
    MARKDOWN("Markdown document", "MD"),
    CODE("Source code", "</>"),
    DOCX("Word document", "DOC"),
    XLSX("Excel spreadsheet", "XLS"),
    PPTX("PowerPoint presentation", "PPT"),
    ARDOC("AnyReader project", "AR"),
    UNKNOWN("Unknown file", "?"),
}
