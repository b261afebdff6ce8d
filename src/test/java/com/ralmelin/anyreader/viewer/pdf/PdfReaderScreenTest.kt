/*
 * Renders PdfReaderScreen in a ComponentActivity against PDFs built on the fly with PDFBox, after
 * installPdfService has wired the androidx.pdf service into Robolectric. Opening and rendering are
 * asynchronous, so the tests poll for up to twenty seconds on page labels and content
 * descriptions. They then check page width and pixels, search counting and wrapping, password
 * retry, and the error message held in PdfReaderViewModel's state.
 */
package com.ralmelin.anyreader.viewer.pdf

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.width
import androidx.lifecycle.ViewModelProvider
import com.ralmelin.anyreader.testing.installPdfService
import com.ralmelin.anyreader.ui.viewer.pdf.PdfReaderScreen
import com.ralmelin.anyreader.ui.viewer.pdf.PdfReaderState
import com.ralmelin.anyreader.ui.viewer.pdf.PdfReaderViewModel
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfReaderScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set by the onEdit callback that open passes in, so a test can see that the Edit button fired
     * it.
     */
    private var edited = false

    /**
     * Runs before any test composes the screen, so the document service is bound by the time the
     * screen loads a file.
     */
    @Before fun setUp() = installPdfService()

    /** A PDF with one 300 x 400 pt page per text, protected by [password] when one is given. */
    private fun pdf(name: String, vararg texts: String, password: String? = null): File {
        val file = File(rule.activity.cacheDir, name)
        PDDocument().use { doc ->
            for (text in texts) {
                val page = PDPage(PDRectangle(300f, 400f)).also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    // Helvetica at 24 pt, placed 30 pt from the left and 340 pt up from the
                    // bottom, puts each text near the top of the 400 pt page.
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    it.newLineAtOffset(30f, 340f); it.showText(text); it.endText()
                }
            }
            // The given password becomes the user password, with owner as the owner password. When
            // no password is passed, the document is saved unprotected.
            password?.let { doc.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            doc.save(file)
        }
        return file
    }

    private fun open(file: File) = rule.setContent {
        PdfReaderScreen(Uri.fromFile(file), file.name, onBack = {}, onEdit = { edited = true })
    }

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each page node carries the content description Page n, so this waits until that page's node
     * is in the tree.
     */
    private fun waitForPage(n: Int) = rule.waitUntil(20_000) {
        rule.onAllNodesWithContentDescription("Page $n").fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun drawsPagesAtScreenWidthAndOpensTheEditor() {
        open(pdf("three.pdf", "alpha", "beta", "gamma"))
        waitFor("Page 1 of 3")
        waitForPage(1)
        val page = rule.onNodeWithContentDescription("Page 1")
        // The page is scaled to the screen's width, so its bounds match the root's width exactly.
        assertEquals(rule.onRoot().getBoundsInRoot().width, page.getBoundsInRoot().width)
        // The page's text is drawn: dark pixels on the white page.
        val pixels = page.captureToImage().toPixelMap()
        // The page background is white, so any pixel with red below 0.3 counts as drawn text.
        assertTrue((0 until pixels.width).any { x -> (0 until pixels.height).any { pixels[x, it].red < 0.3f } })

        // Scrolling the page list to index 2 makes the third page current, which the indicator
        // then reports.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        waitFor("Page 3 of 3")
        waitForPage(3)

        rule.onNodeWithContentDescription("Edit").performClick()
        assertTrue(edited)
    }

    @Test fun searchCountsMarksAndStepsThroughMatches() {
        // apple appears once on page 1, not at all on page 2, and twice on page 3 once case is
        // ignored, giving three matches.
        open(pdf("fruit.pdf", "apple pie", "no fruit here", "apple and Apple"))
        waitFor("Page 1 of 3")
        rule.onNodeWithContentDescription("Search").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("apple")
        field.performImeAction()
        waitFor("1 of 3")
        // Each drawn match gets a pdfSearchMatch node, and the first page has one.
        rule.onAllNodesWithTag("pdfSearchMatch").assertCountEquals(1)

        // Two steps from match 1 reach match 3, the second hit on page 3. The view jumps to that
        // page, where both of its matches are marked.
        rule.onNodeWithContentDescription("Next match").performClick()
        rule.onNodeWithContentDescription("Next match").performClick()
        waitFor("3 of 3")
        waitFor("Page 3 of 3")
        rule.onAllNodesWithTag("pdfSearchMatch").assertCountEquals(2)
        // Next wraps from the last match to the first, and previous back again.
        rule.onNodeWithContentDescription("Next match").performClick()
        waitFor("1 of 3")
        waitFor("Page 1 of 3")
        rule.onNodeWithContentDescription("Previous match").performClick()
        waitFor("3 of 3")

        // A word found nowhere leaves no marks and a No matches label.
        field.performTextClearance()
        field.performTextInput("zzz")
        field.performImeAction()
        waitFor("No matches")
        rule.onAllNodesWithTag("pdfSearchMatch").assertCountEquals(0)
    }

    @Test fun protectedPdfAsksAgainAfterAWrongPassword() {
        open(pdf("locked.pdf", "secret", "more", password = "sesame"))
        // The document cannot open without a password, so the screen asks for one rather than
        // showing an error.
        waitFor("This PDF is password protected")
        rule.onNode(hasSetTextAction()).performTextInput("guess")
        rule.onNodeWithText("Open").performClick()
        waitFor("Wrong password")

        // The field still holds the wrong guess, so it is cleared before the right password is
        // typed.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("sesame")
        rule.onNodeWithText("Open").performClick()
        waitFor("Page 1 of 2")
        waitForPage(1)
    }

    @Test fun damagedFileShowsTheError() {
        val file = File(rule.activity.cacheDir, "broken.pdf").apply { writeText("no PDF inside") }
        open(file)
        // Read from the activity's ViewModelStore, so the asserted text is whatever message the
        // state holds rather than a fixed string.
        val model = ViewModelProvider(rule.activity)[PdfReaderViewModel::class.java]
        // Loading ends when its spinner goes.
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        rule.waitUntil(20_000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        // The cast fails the test if loading ended in any state other than Error.
        rule.onNodeWithText((model.state.value as PdfReaderState.Error).message).assertExists()
    }
}
