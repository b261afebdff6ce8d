/*
 * Reads an .xlsx workbook as a zip archive in two steps. listSheets matches relationship ids from
 * the workbook rels part against the sheet elements of the workbook part, which gives each sheet's
 * name and zip entry path. readSheet then takes one of those paths, loads the shared-string table
 * and streams the sheet XML into rows of cell text. Each call opens and closes its own ZipFile, so
 * no state is kept between calls; the only link is the entryPath carried from a Sheet into
 * readSheet.
 */
package com.ralmelin.anyreader.data.office

import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.util.zip.ZipFile

/**
 * Lightweight .xlsx reader built on XmlPullParser.
 * Reads sheet names and cell text (shared strings + inline strings). Caps
 * rows/columns read from a sheet.
 */
object XlsxParser {

    /**
     * Once this many rows are collected, the next row start ends reading and marks the result
     * truncated.
     */
    private const val MAX_ROWS = 5_000
    /**
     * Cells at zero-based column 64 or beyond are dropped, so no row is wider than 64.
     */
    private const val MAX_COLS = 64

    data class Sheet(val name: String, val entryPath: String)
    data class SheetData(val rows: List<List<String>>, val truncated: Boolean)

    /**
     * Without the rels entry the map stays empty, so every sheet is skipped and an empty list is
     * returned; a missing workbook.xml throws instead.
     */
    fun listSheets(file: File): List<Sheet> = ZipFile(file).use { zip ->
        val rels = HashMap<String, String>() // rId -> xl/... target path
        zip.getEntry("xl/_rels/workbook.xml.rels")?.let { entry ->
            zip.getInputStream(entry).use { input ->
                val r = OfficeFiles.newParser(input)
                var event = r.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && r.localName() == "Relationship") {
                        val id = r.attr("Id").orEmpty()
                        var target = r.attr("Target").orEmpty()
                        // A relative target such as "worksheets/sheet1.xml" becomes the zip entry
                        // path "xl/worksheets/sheet1.xml"; an absolute "/xl/..." loses its slash.
                        target = target.removePrefix("/")
                        if (!target.startsWith("xl/")) target = "xl/$target"
                        rels[id] = target
                    }
                    event = r.next()
                }
            }
        }

        val sheets = ArrayList<Sheet>()
        val wb = zip.getEntry("xl/workbook.xml") ?: error("Not an Excel workbook")
        zip.getInputStream(wb).use { input ->
            val r = OfficeFiles.newParser(input)
            var event = r.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && r.localName() == "sheet") {
                    val name = r.attr("name") ?: "Sheet"
                    // A sheet with no id, or an id absent from rels, is left out without error.
                    val rid = r.attr("id")
                    val target = rid?.let { rels[it] }
                    if (target != null) sheets.add(Sheet(name, target))
                }
                event = r.next()
            }
        }
        sheets
    }

    fun readSheet(file: File, entryPath: String): SheetData = ZipFile(file).use { zip ->
        val shared = readSharedStrings(zip)
        val entry = zip.getEntry(entryPath) ?: error("Sheet not found in workbook")
        val rows = ArrayList<List<String>>()
        var truncated = false

        entry.let { zip.getInputStream(it).use { input ->
            val r = OfficeFiles.newParser(input)
            var event = r.eventType
            // Keyed by column index, so gaps in a sparse row become empty strings when the row
            // closes.
            var currentRow = HashMap<Int, String>()
            // Widest row seen so far; not reset between rows.
            var maxCol = 0
            var cellRef = ""
            var cellType: String? = null
            var inV = false
            var inIsT = false
            val text = StringBuilder()

            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (r.localName()) {
                        "row" -> {
                            if (rows.size >= MAX_ROWS) {
                                truncated = true
                                // Leaves only the use block, closing the stream; the rows already
                                // collected are still normalized and returned.
                                return@use
                            }
                            currentRow = HashMap()
                        }
                        "c" -> {
                            cellRef = r.attr("r").orEmpty()
                            cellType = r.attr("t")
                            // Cleared per cell so text from the previous cell's value never leaks
                            // into this one.
                            text.setLength(0)
                        }
                        "v" -> inV = true
                        "is" -> inIsT = true
                        "t" -> if (inIsT) {
                            // Only the first text event after an inline t is read here; it is
                            // consumed, so the TEXT branch below never sees it.
                            if (r.next() == XmlPullParser.TEXT) text.append(r.text.orEmpty())
                        }
                    }
                    XmlPullParser.TEXT -> if (inV) text.append(r.text.orEmpty())
                    XmlPullParser.END_TAG -> when (r.localName()) {
                        "v" -> inV = false
                        "is" -> inIsT = false
                        "c" -> {
                            val raw = text.toString()
                            // For "s", a non-numeric or out-of-range index falls back to the raw
                            // text; for "b", anything but "1" becomes FALSE.
                            val resolved = when (cellType) {
                                "s" -> raw.toIntOrNull()?.let { shared.getOrNull(it) } ?: raw
                                "b" -> if (raw == "1") "TRUE" else "FALSE"
                                else -> raw
                            }
                            // For example "C5" gives column 2.
                            val col = columnIndex(cellRef)
                            if (col in 0 until MAX_COLS) {
                                // Empty cells are not stored, so they never widen maxCol.
                                if (resolved.isNotEmpty()) {
                                    currentRow[col] = resolved
                                    if (col + 1 > maxCol) maxCol = col + 1
                                }
                            }
                        }
                        "row" -> {
                            // Because maxCol only grows, a row is padded to the widest row before
                            // it: after a row reaching column C, a row with only A becomes ["x",
                            // "", ""].
                            val list = ArrayList<String>(maxCol)
                            for (i in 0 until maxCol) list.add(currentRow[i].orEmpty())
                            rows.add(list)
                        }
                    }
                }
                event = r.next()
            }
        } }

        // Ensure rectangular shape.
        val width = rows.maxOfOrNull { it.size } ?: 0
        // Rows closed before a wider row appeared are padded at the end to the final width.
        val normalized = rows.map { row ->
            if (row.size == width) row else row + List(width - row.size) { "" }
        }
        SheetData(normalized, truncated)
    }

    private fun readSharedStrings(zip: ZipFile): List<String> {
        // With no table, every "s" cell shows its raw index number.
        val entry = zip.getEntry("xl/sharedStrings.xml") ?: return emptyList()
        val strings = ArrayList<String>()
        zip.getInputStream(entry).use { input ->
            val r = OfficeFiles.newParser(input)
            var event = r.eventType
            var inSi = false
            var inT = false
            val current = StringBuilder()
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (r.localName()) {
                        "si" -> { inSi = true; current.setLength(0) }
                        "t" -> inT = inSi
                    }
                    XmlPullParser.TEXT -> if (inT) current.append(r.text.orEmpty())
                    XmlPullParser.END_TAG -> when (r.localName()) {
                        "t" -> inT = false
                        "si" -> { strings.add(current.toString()); inSi = false }
                    }
                }
                event = r.next()
            }
        }
        return strings
    }

    /** Maps a cell reference like "AB12" to a zero-based column index. */
    internal fun columnIndex(cellRef: String?): Int {
        if (cellRef == null) return 0
        var index = 0
        for (ch in cellRef) {
            // Letters count in base 26 with A as 1 and stop at the first non-letter: "AB12" gives
            // 1*26+2 = 28.
            if (ch.isLetter()) index = index * 26 + (ch.uppercaseChar() - 'A' + 1) else break
        }
        // Subtracting one makes it zero-based (28 becomes 27); a reference with no letters gives
        // -1, which is raised to column 0.
        return (index - 1).coerceAtLeast(0)
    }
}
