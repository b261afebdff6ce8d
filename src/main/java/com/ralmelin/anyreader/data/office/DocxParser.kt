/*
 * Opens a DOCX zip, streams its main document XML through a pull parser, and builds one flat,
 * ordered list of blocks in a single pass. Local flags record whether the parser is inside a run,
 * run properties or a table. The nested flushRun and flushParagraph functions turn the gathered
 * text into spans and blocks when end tags arrive. Inside a table, text goes only into trimmed
 * cell strings, one TableRow per row, so run formatting and headings there are lost.
 */
package com.ralmelin.anyreader.data.office

import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * Minimal DOCX reader that maps the document body into simple blocks
 * (headings, paragraphs, list items, tables) with bold/italic runs.
 */
object DocxParser {

    /**
     * Table rows appear between paragraphs in the output list instead of being wrapped in a table
     * block.
     */
    sealed interface Block {
        data class Heading(val level: Int, val spans: List<Span>) : Block
        data class Paragraph(val spans: List<Span>, val isListItem: Boolean) : Block
        /**
         * isFirstRow is true only for the first row emitted after each opening tbl tag.
         */
        data class TableRow(val cells: List<String>, val isFirstRow: Boolean) : Block
    }

    data class Span(val text: String, val bold: Boolean, val italic: Boolean)

    /**
     * Fails through error() when the archive has no word/document.xml entry; ZipFile itself throws
     * on files that are not zip archives.
     */
    fun parse(file: File): List<Block> =
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml")
                ?: error("Not a Word document")
            zip.getInputStream(entry).use { parseDocument(it) }
        }

    private fun parseDocument(input: InputStream): List<Block> {
        val parser = OfficeFiles.newParser(input)
        val blocks = mutableListOf<Block>()

        val paragraphSpans = mutableListOf<Span>()
        var runText = StringBuilder()
        var runBold = false
        var runItalic = false
        var inRun = false
        var inRunProps = false
        // Zero means body text; set by pStyle and reset at every paragraph start and flush.
        var headingLevel = 0
        var isListItem = false

        var inTable = false
        var currentRow = mutableListOf<String>()
        var cellText = StringBuilder()
        var firstRow = false

        // A run with no text, such as one holding only properties, adds no span, so no span has
        // empty text.
        fun flushRun() {
            if (runText.isNotEmpty()) {
                paragraphSpans.add(Span(runText.toString(), runBold, runItalic))
                runText = StringBuilder()
            }
        }

        // A paragraph with no text adds no block, but its heading and list state is still reset
        // for the next paragraph.
        fun flushParagraph() {
            flushRun()
            if (paragraphSpans.isNotEmpty()) {
                blocks += if (headingLevel > 0) {
                    Block.Heading(headingLevel, paragraphSpans.toList())
                } else {
                    Block.Paragraph(paragraphSpans.toList(), isListItem)
                }
            }
            paragraphSpans.clear()
            headingLevel = 0
            isListItem = false
        }

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.localName()) {
                    "tbl" -> { inTable = true; firstRow = true }
                    "tr" -> currentRow = mutableListOf()
                    "tc" -> cellText = StringBuilder()
                    "p" -> if (!inTable) { paragraphSpans.clear(); headingLevel = 0; isListItem = false }
                    "pStyle" -> {
                        // A missing val attribute becomes an empty style, which matches neither
                        // case below.
                        val style = parser.attr("val") ?: ""
                        when {
                            // For example, Heading2 gives level 2, while Heading alone or a
                            // non-numeric suffix gives level 1.
                            style.startsWith("Heading") ->
                                headingLevel = style.removePrefix("Heading").toIntOrNull() ?: 1
                            style == "Title" -> headingLevel = 1
                            else -> {}
                        }
                    }
                    "numPr" -> isListItem = true
                    "r" -> { inRun = true; runBold = false; runItalic = false }
                    "rPr" -> if (inRun) inRunProps = true
                    "b" -> if (inRunProps && parser.attr("val") !in listOf("false", "0", "off")) runBold = true
                    "i" -> if (inRunProps && parser.attr("val") !in listOf("false", "0", "off")) runItalic = true
                    "t" -> {
                        // readText moves past the text event, so the loop's next() lands on the
                        // closing t tag, which no case handles.
                        val text = parser.readText()
                        if (inTable) cellText.append(text) else runText.append(text)
                    }
                    // Only a run's tab is text; a paragraph's tab stops share the name.
                    "tab" -> if (!inTable && inRun) runText.append('\t')
                    "br" -> if (!inTable) runText.append('\n')
                }
                XmlPullParser.END_TAG -> when (parser.localName()) {
                    "p" -> if (!inTable) flushParagraph()
                    "r" -> { if (!inTable) flushRun(); inRun = false }
                    "rPr" -> inRunProps = false
                    "tc" -> currentRow.add(cellText.toString().trim())
                    "tr" -> {
                        blocks += Block.TableRow(currentRow.toList(), firstRow)
                        firstRow = false
                    }
                    "tbl" -> inTable = false
                }
            }
            event = parser.next()
        }
        return blocks
    }

    /**
     * When the element has no text child, returns empty and leaves the parser on that element's
     * end tag.
     */
    private fun XmlPullParser.readText(): String =
        if (next() == XmlPullParser.TEXT) text.orEmpty() else ""
}
