/*
 * Tests PdfEditorScreen and PdfEditorViewModel together under Robolectric with native graphics.
 * Each test builds a PDF with PDFBox and opens it in the screen. It sends gestures to the node
 * described as Page, using page-point coordinates that are converted to view pixels, and then
 * checks the view model's list of edits. The composition local provides an ActivityResultRegistry
 * that answers every launch at once with exportTo, so no picker appears and the test decides where
 * the export is written. Exported files are read back and rendered with PDFBox. The last test
 * drives the view model without any screen.
 */
package com.ralmelin.anyreader.editor

import android.app.Application
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.anyreader.ui.editor.ExportStatus
import com.ralmelin.anyreader.ui.editor.InkEdit
import com.ralmelin.anyreader.ui.editor.MaskEdit
import com.ralmelin.anyreader.ui.editor.PdfEditorScreen
import com.ralmelin.anyreader.ui.editor.PdfEditorViewModel
import com.ralmelin.anyreader.ui.editor.TextEdit
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfEditorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit creates a new test instance for every test, so each test gets a fresh view model with
     * no edits.
     */
    private val vm = PdfEditorViewModel(app)
    /**
     * This is read on every access, so it always reflects the latest state.
     */
    private val state get() = vm.state.value
    /** Where the export picker "saves". */
    private var exportTo = Uri.fromFile(File(app.cacheDir, "out.pdf"))

    /** A PDF with a black 60 x 40 pt box at (20, 20) from the top left of every page. */
    private fun pdf(vararg sizes: PDRectangle, password: String? = null): Uri {
        // The file name holds the page count and the password, so calls with the same arguments
        // reuse and overwrite the same file.
        val file = File(app.cacheDir, "in-${sizes.size}-$password.pdf")
        PDDocument().use { doc ->
            sizes.forEach { size ->
                val page = PDPage(size).also(doc::addPage)
                // PDF y grows upward, so a box whose top sits 20 pt below the page top starts at
                // height - 60 and is 40 tall. For example, on a 300 pt page it spans y 240 to 280.
                PDPageContentStream(doc, page).use { it.addRect(20f, size.height - 60f, 60f, 40f); it.fill() }
            }
            // The owner password is fixed and the given one becomes the user password. The default
            // AccessPermission grants all permissions.
            password?.let { doc.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            doc.save(file)
        }
        return Uri.fromFile(file)
    }

    /**
     * By default the PDF has two pages: 200 x 300 portrait, then 300 x 200 landscape.
     */
    private fun open(uri: Uri = pdf(PDRectangle(200f, 300f), PDRectangle(300f, 200f))) {
        // onLaunch starts no activity; it hands back exportTo as the result of whatever contract
        // was launched.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, exportTo)
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                PdfEditorScreen(uri, "doc.pdf", onBack = {}, viewModel = vm)
            }
        }
        // Waits until either a page has rendered or an error is set, so that tests expecting a
        // refusal also get past this point.
        rule.waitUntil(10_000) { state.pageBitmap != null || state.error != null }
    }

    private val page get() = rule.onNodeWithContentDescription("Page")
    /** Page points to view pixels. */
    private fun px(x: Float, y: Float): Offset {
        // The scale is the node's pixel width divided by the page width in points. For example, if
        // a 200 pt page is drawn 400 px wide, s is 2 and the point (50, 100) becomes (100, 200) in
        // pixels.
        val s = page.fetchSemanticsNode().size.width / state.pageWidthPts
        return Offset(x * s, y * s)
    }
    /**
     * The swipe takes 400 ms from one page point to the other.
     */
    private fun drag(from: PointF, to: PointF) = page.performTouchInput { swipe(px(from.x, from.y), px(to.x, to.y), 400) }
    private fun tap(x: Float, y: Float) = page.performTouchInput { click(px(x, y)) }
    /**
     * A tolerance of 1.5 points absorbs rounding between pixels and points, as well as the touch
     * slop.
     */
    private fun near(a: Float, b: Float) = assertTrue("$a vs $b", abs(a - b) < 1.5f)
    /**
     * The match is by substring, so messages with extra wording around them still count.
     */
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensAndTurnsPages() {
        open()
        rule.onNodeWithText("Page 1 of 2").assertExists()
        // The 200 pt page renders into a bitmap 400 px wide.
        assertEquals(400, state.pageBitmap!!.width)
        rule.onNodeWithContentDescription("Previous page").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Next page").performClick()
        rule.waitUntil(5_000) { state.currentPage == 1 }
        rule.onNodeWithText("Page 2 of 2").assertExists()
        // The second page is the landscape one, 300 pt wide.
        assertEquals(300f, state.pageWidthPts)
        rule.onNodeWithContentDescription("Next page").assertIsNotEnabled()
    }

    @Test
    fun whiteoutDragCoversAreaButNotSlivers() {
        open()
        rule.onNodeWithText("Whiteout").performClick()
        // The drag runs from bottom right to top left, and the rectangle is normalised so that its
        // left and top come from the drag's end at (20, 20).
        drag(PointF(80f, 70f), PointF(20f, 20f))
        val mask = state.edits.single() as MaskEdit
        // The drag starts once past the touch slop, a little way from the first touch.
        near(mask.rect.left, 20f); near(mask.rect.top, 20f)
        // The start of the drag moves by the slop, so right and bottom are checked against a range
        // rather than an exact value.
        assertTrue(mask.rect.right in 50f..80f && mask.rect.bottom in 40f..70f)
        // A drag 100 pt wide but only 1 pt tall is too thin to keep, so the edit count stays at
        // one.
        drag(PointF(20f, 150f), PointF(120f, 151f))
        assertEquals(1, state.edits.size)
    }

    @Test
    fun textIsPlacedAtTapAndChangedWhenSelected() {
        open()
        rule.onNodeWithText("Text").performClick()
        // Tapping at (50, 100) opens a text field for the new text, which is placed at the tap
        // point.
        tap(50f, 100f)
        rule.onNode(hasSetTextAction()).performTextInput("Hello")
        rule.onNodeWithText("OK").performClick()
        var text = state.edits.single() as TextEdit
        near(text.x, 50f); near(text.y, 100f)
        // New text starts at 16 pt.
        assertEquals("Hello" to 16f, text.text to text.sizePt)
        // The new text stays selected, so A+ raises its size by 2 pt, which the toolbar shows as
        // 18 pt.
        rule.onNodeWithText("A+").performClick()
        rule.onNodeWithText("18 pt").assertExists()
        rule.onNodeWithContentDescription("Red").performClick()
        rule.onNodeWithText("Edit text").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Bye")
        rule.onNodeWithText("OK").performClick()
        text = state.edits.single() as TextEdit
        // The expected colour is the one set by choosing Red while the text was selected.
        assertEquals(Triple("Bye", 18f, Color(0xFFE53935).toArgb()), Triple(text.text, text.sizePt, text.colorArgb))
    }

    @Test
    fun inkAndHighlighterDrawStrokes() {
        open()
        // The colour is picked before the tool and carries over into the ink stroke.
        rule.onNodeWithContentDescription("Blue").performClick()
        rule.onNodeWithText("Ink").performClick()
        drag(PointF(20f, 100f), PointF(150f, 120f))
        rule.onNodeWithText("Highlight").performClick()
        drag(PointF(20f, 200f), PointF(150f, 200f))
        val (ink, marker) = state.edits.map { it as InkEdit }
        // Ink draws 2 pt wide without the highlight flag, and the highlighter draws 10 pt wide
        // with the flag set.
        assertEquals(listOf(2f, false, 10f, true), listOf(ink.strokeWidthPt, ink.isHighlight, marker.strokeWidthPt, marker.isHighlight))
        assertEquals(Color(0xFF1E88E5).toArgb(), ink.colorArgb)
        // The stroke has at least two points, ordered left to right as they were dragged.
        assertTrue(ink.points.size >= 2 && ink.points.first().x < ink.points.last().x)
    }

    @Test
    fun moveSelectsDragsDeletesAndUndoes() {
        open()
        // The mask is added directly through the view model and covers the black box.
        rule.runOnIdle { vm.addMask(RectF(20f, 20f, 80f, 70f)) }
        // A tap on empty page area selects nothing, so Delete stays disabled.
        tap(150f, 250f)
        rule.onNodeWithContentDescription("Delete").assertIsNotEnabled()
        tap(50f, 40f)
        rule.onNodeWithContentDescription("Delete").assertIsEnabled()
        // Dragging the selected mask by (60, 50) moves it. The slop makes the move somewhat
        // shorter, hence the greater-than checks, while the width stays at 60.
        drag(PointF(50f, 40f), PointF(110f, 90f))
        val moved = (state.edits.single() as MaskEdit).rect
        assertTrue(moved.left > 60f && moved.top > 50f && abs(moved.width() - 60f) < 0.01f)
        // The whole drag undoes in one step.
        rule.onNodeWithContentDescription("Undo").performClick()
        assertEquals(RectF(20f, 20f, 80f, 70f), (state.edits.single() as MaskEdit).rect)
        tap(50f, 40f)
        rule.onNodeWithContentDescription("Delete").performClick()
        assertTrue(state.edits.isEmpty())
        // The first undo brings back the deleted mask and the second removes the mask added by
        // addMask. The undone move is no longer in the history, so the edits end up empty and Undo
        // is disabled.
        rule.onNodeWithContentDescription("Undo").performClick()
        rule.onNodeWithContentDescription("Undo").performClick()
        assertTrue(state.edits.isEmpty())
        rule.onNodeWithContentDescription("Undo").assertIsNotEnabled()
    }

    @Test
    fun pinchZoomsAndKeepsPageCovered() {
        open()
        val before = page.fetchSemanticsNode().boundsInRoot
        // The fingers start 20 px apart and end about 140 px apart, one of them with a 30 px
        // vertical shift.
        page.performTouchInput {
            pinch(center - Offset(10f, 0f), center - Offset(80f, 30f), center + Offset(10f, 0f), center + Offset(60f, 0f))
        }
        val after = page.fetchSemanticsNode().boundsInRoot
        // The page must end up more than 1.5 times as wide.
        assertTrue("$before -> $after", after.width > before.width * 1.5f)
        // The page still covers its earlier bounds on every side, so zooming leaves no gap.
        assertTrue(after.left <= before.left && after.right >= before.right && after.top <= before.top && after.bottom >= before.bottom)
    }

    @Test
    fun exportWritesEveryPageWithItsEdits() {
        open()
        // The 40 x 60 pt mask at (10, 10) covers x 20 to 50 of the black box, which spans x 20 to
        // 80.
        rule.runOnIdle { vm.addMask(RectF(10f, 10f, 50f, 70f)) }
        rule.onNodeWithContentDescription("Export").performClick()
        // Waits for the export to leave the Working state.
        rule.waitUntil(20_000) { state.export != ExportStatus.Working }
        waitText("Edited PDF saved")
        Loader.loadPDF(File(exportTo.path!!)).use { doc ->
            assertEquals(listOf(200f to 300f, 300f to 200f), doc.pages.map { it.mediaBox.width to it.mediaBox.height })
            // renderImage without a scale draws one pixel per point, so pixel coordinates equal
            // top-left page points.
            val image = PDFRenderer(doc).renderImage(0)
            // Pixel (30, 40) lies under the mask and inside the box, so white there shows that the
            // mask was drawn.
            assertEquals(0xFFFFFF, image.getRGB(30, 40) and 0xFFFFFF)
            // Pixel (70, 40) is inside the box but outside the mask, so its blue channel stays
            // dark.
            assertTrue(image.getRGB(70, 40) and 0xFF < 0x40)
        }
        // A path under a directory that does not exist makes the write fail, which moves the
        // export to the Failed state.
        exportTo = Uri.fromFile(File(app.cacheDir, "missing/dir/out.pdf"))
        rule.onNodeWithContentDescription("Export").performClick()
        rule.waitUntil(10_000) { state.export is ExportStatus.Failed }
        waitText("Couldn't export")
    }

    @Test
    fun passwordProtectedPdfIsRefused() {
        // An A6 page whose user password is secret.
        open(pdf(PDRectangle.A6, password = "secret"))
        waitText("This PDF is password protected and can't be edited here")
        // The refused file leaves Export disabled.
        rule.onNodeWithContentDescription("Export").assertIsNotEnabled()
    }

    @Test
    fun hitTestPicksTopmostEditOnCurrentPageWithinBounds() {
        // No screen is opened here; all three edits are added directly on the current page.
        vm.addMask(RectF(0f, 0f, 100f, 100f))
        vm.addText(40f, 50f, "Hi\nthere", 10f, 0)
        vm.addInk(listOf(PointF(150f, 150f), PointF(170f, 160f)), 4f, 0, false)
        val (mask, text, ink) = state.edits
        val bounds = vm.textBounds(text as TextEdit)
        // Eight points of margin left and below; two lines of 1.2 x size from the first baseline up one size.
        assertEquals(listOf(32f, 40f, 72f), listOf(bounds.left, bounds.top, bounds.bottom))
        // The right edge depends on text measurement, so only a lower bound is checked.
        assertTrue(bounds.right > 48f)
        // The point (41, 60) lies inside both the mask and the text. The text was added later, so
        // it is topmost and wins.
        assertEquals(text.id, vm.hitTest(41f, 60f))
        assertEquals(mask.id, vm.hitTest(90f, 90f))
        // The point (147, 163) lies outside the box of the stroke's points but within the hit
        // margin around the stroke.
        assertEquals(ink.id, vm.hitTest(147f, 163f))
        // The point (140, 140) is past the mask, which ends at 100, and too far from the ink.
        assertNull(vm.hitTest(140f, 140f))
        // undo removes the ink, the last edit added, so its former hit point now finds nothing.
        vm.undo()
        assertNull(vm.hitTest(147f, 163f))
        // The mask and the text are still there to undo.
        assertTrue(state.canUndo)
    }
}
