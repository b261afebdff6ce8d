/*
 * Runs the xlsx, docx and pptx parsers on small zip files built by the xlsx, zipFile, docxBody,
 * slide and bigRows helpers. It checks the cell grids, document blocks and slide lists the parsers
 * return. Each parser refuses a zip that holds another kind of office content, with an
 * IllegalStateException and a fixed message.
 */
package com.ralmelin.anyreader.data.office

import com.ralmelin.anyreader.data.office.DocxParser.Block
import com.ralmelin.anyreader.data.office.DocxParser.Span
import com.ralmelin.anyreader.viewer.office.bigRows
import com.ralmelin.anyreader.viewer.office.docxBody
import com.ralmelin.anyreader.viewer.office.slide
import com.ralmelin.anyreader.viewer.office.xlsx
import com.ralmelin.anyreader.viewer.office.zipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficeParsersTest {

    @Test fun xlsxResolvesSharedStringsColumnsPastZAndTruncates() {
        // B1 refers to shared string index 1, and AB1 lies past column Z as column 28. The second
        // <row/> is empty.
        val file = xlsx("cols.xlsx", """<row><c r="B1" t="s"><v>1</v></c><c r="AB1"><v>7</v></c></row><row/>""", bigRows)
        val sheets = XlsxParser.listSheets(file)
        assertEquals(listOf("xl/worksheets/sheet1.xml", "xl/worksheets/sheet2.xml"), sheets.map { it.entryPath })

        val row = XlsxParser.readSheet(file, sheets[0].entryPath).rows
        // The row runs to column AB: A is empty, B is Other, C to AA are 25 empty cells and AB is
        // 7, so 28 cells in all.
        assertEquals(listOf("", "Other") + List(25) { "" } + "7", row[0])
        // The empty row is padded to the same 28 columns as the widest row.
        assertEquals(List(28) { "" }, row[1])

        val big = XlsxParser.readSheet(file, sheets[1].entryPath)
        // The second sheet stops at 5000 rows and is flagged as truncated.
        assertEquals(5000, big.rows.size)
        assertTrue(big.truncated)
    }

    @Test fun docxMapsHeadingsFormattingListsAndTables() {
        // In the expected blocks, Span's boolean flags follow the text they describe, with bold
        // second and slanted third. The first table row is the only one with its flag set.
        val blocks = DocxParser.parse(zipFile("r.docx", "word/document.xml" to docxBody))
        assertEquals(
            listOf(
                Block.Heading(2, listOf(Span("Overview", false, false))),
                Block.Paragraph(listOf(Span("Plain ", false, false), Span("bold", true, false), Span(" slanted", false, true)), false),
                Block.Paragraph(listOf(Span("First item", false, false)), true),
                Block.TableRow(listOf("Name", "Qty"), true),
                Block.TableRow(listOf("Pen", "3"), false),
            ),
            blocks,
        )
    }

    @Test fun pptxOrdersSlidesByNumber() {
        // slide10 and slide2 are ordered by number, not as text, and renumbered from 1. The blank
        // text on slide2 is left out.
        val file = zipFile("d.pptx", "ppt/slides/slide10.xml" to slide("Ten"), "ppt/slides/slide2.xml" to slide(" ", "Two"))
        assertEquals(listOf(PptxParser.Slide(1, listOf("Two")), PptxParser.Slide(2, listOf("Ten"))), PptxParser.parse(file))
    }

    @Test fun filesOfAnotherKindAreRejected() {
        // A zip that holds only a slide is refused by both the Word and the Excel parser.
        val other = zipFile("other.zip", "ppt/slides/slide1.xml" to slide("x"))
        assertEquals("Not a Word document", assertThrows(IllegalStateException::class.java) { DocxParser.parse(other) }.message)
        assertEquals("Not an Excel workbook", assertThrows(IllegalStateException::class.java) { XlsxParser.listSheets(other) }.message)
    }
}
