/*
 * Builds minimal Office zip packages with zipFile and xlsx from TestFiles and renders the Docx,
 * Xlsx and Pptx screens directly. It checks text extraction, sheet switching with the row cap, and
 * slide counting. It also covers the open-with-another-app action from both the toolbar and the
 * error screen, reading the started intents and toasts from Robolectric shadows.
 */
package com.ralmelin.anyreader.viewer.office

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralmelin.anyreader.ui.viewer.office.DocxViewerScreen
import com.ralmelin.anyreader.ui.viewer.office.PptxViewerScreen
import com.ralmelin.anyreader.ui.viewer.office.XlsxViewerScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Binds the w prefix used by every element and attribute in docxBody.
 */
const val W = """xmlns:w="w""""

/**
 * One body that covers several features: a Heading2 paragraph style; runs joined across bold and
 * italic formatting, with the space kept by xml:space="preserve"; a numbered paragraph; and a
 * two-by-two table.
 */
val docxBody = """<w:document $W><w:body>
<w:p><w:pPr><w:pStyle w:val="Heading2"/></w:pPr><w:r><w:t>Overview</w:t></w:r></w:p>
<w:p><w:r><w:t xml:space="preserve">Plain </w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>bold</w:t></w:r>
<w:r><w:rPr><w:i/></w:rPr><w:t> slanted</w:t></w:r></w:p>
<w:p><w:pPr><w:numPr/></w:pPr><w:r><w:t>First item</w:t></w:r></w:p>
<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Name</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>Qty</w:t></w:r></w:p></w:tc></w:tr>
<w:tr><w:tc><w:p><w:r><w:t>Pen</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>3</w:t></w:r></w:p></w:tc></w:tr></w:tbl>
</w:body></w:document>"""

/**
 * Each argument becomes a paragraph holding a single run inside one txBody, so slide("Intro",
 * "Point") yields two a:p elements.
 */
fun slide(vararg paragraphs: String) =
    """<p:sld xmlns:p="p" xmlns:a="a"><p:txBody>""" + paragraphs.joinToString("") { "<a:p><a:r><a:t>$it</a:t></a:r></a:p>" } + "</p:txBody></p:sld>"

@RunWith(RobolectricTestRunner::class)
class OfficeViewersTest {
    @get:Rule val rule = createComposeRule()

    @Test fun readsDocx() {
        val file = zipFile("report.docx", "word/document.xml" to docxBody)
        rule.setContent { DocxViewerScreen(Uri.fromFile(file), "report.docx", {}) }
        rule.waitForText("Overview")
        // The three runs of the second paragraph come out as one string, while each table cell is
        // its own node.
        listOf("Plain bold slanted", "First item", "Name", "Pen", "3").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun readsXlsxSheets() {
        // One cell per type: shared-string index 0 resolving to Shared, an inline string, and a
        // boolean 1 shown as TRUE.
        val first = """<row><c r="A1" t="s"><v>0</v></c><c r="B1" t="inlineStr"><is><t>Inline</t></is></c>""" +
            """<c r="C1" t="b"><v>1</v></c></row>"""
        // The Big sheet gets bigRows, one row past the cap.
        val file = xlsx("book.xlsx", first, bigRows)
        rule.setContent { XlsxViewerScreen(Uri.fromFile(file), "book.xlsx", {}) }
        rule.waitForText("Shared")
        rule.onNodeWithText("Inline").assertExists()
        rule.onNodeWithText("TRUE").assertExists()
        // Switching sheets replaces the grid, so the first sheet's Shared cell disappears and the
        // cap notice appears.
        rule.onNodeWithText("Big").performClick()
        rule.waitForText("Large sheet — showing the first 5,000 rows")
        rule.onNodeWithText("Shared").assertDoesNotExist()
    }

    @Test fun readsPptxSlides() {
        // Slides are found by their part paths. No presentation.xml is written here, yet two
        // slides are still counted.
        val file = zipFile("deck.pptx", "ppt/slides/slide1.xml" to slide("Intro", "Point"), "ppt/slides/slide2.xml" to slide("End"))
        rule.setContent { PptxViewerScreen(Uri.fromFile(file), "deck.pptx", {}) }
        rule.waitForText("Text outline • Slide 1 of 2")
        rule.onNodeWithText("Intro").assertExists()
        rule.onNodeWithText("Point").assertExists()
    }

    @Test fun toolbarHandsTheFileToAChooser() {
        val file = zipFile("report.docx", "word/document.xml" to docxBody)
        rule.setContent { DocxViewerScreen(Uri.fromFile(file), "report.docx", {}) }
        rule.onNodeWithContentDescription("Open with another app").performClick()
        // The click starts a chooser that wraps an ACTION_VIEW intent. That intent carries the
        // file Uri, the Word MIME type for .docx, and read permission for the receiver.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.fromFile(file), view.data)
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.type)
        // Masking isolates the grant bit, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test fun errorScreenButtonSaysWhenNoAppTakesTheFile() {
        // A package holding only presentation.xml has no slide parts, which puts the screen into
        // its No slides found state.
        val file = zipFile("empty.pptx", "ppt/presentation.xml" to "<p:presentation/>")
        rule.setContent { PptxViewerScreen(Uri.fromFile(file), "empty.pptx", {}) }
        rule.waitForText("No slides found")
        // With checkActivities(true), starting an activity that no app resolves throws. The button
        // must catch that and show the toast asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        rule.onNodeWithText("Open with another app").performClick()
        assertEquals("No app found to open this file", ShadowToast.getTextOfLatestToast())
    }
}
