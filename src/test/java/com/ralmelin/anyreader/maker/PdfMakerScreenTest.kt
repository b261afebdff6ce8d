/*
 * Drives PdfMakerScreen in a bare compose rule with a real PdfMakerViewModel under native
 * graphics, and checks what taps, drags and dialogs do to the view model's state. show() installs
 * an ActivityResultRegistry that answers every launched picker at once with the next Uri queued in
 * picks, and records the back and open callbacks in left and opened. Gestures on the canvas are
 * aimed through at(), which maps page points to touch offsets using the canvas size captured right
 * after composition, so it holds only at the starting zoom. Tests often change the view model
 * directly and then assert on its state through s.
 */
package com.ralmelin.anyreader.maker

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.height
import androidx.core.app.ActivityOptionsCompat
import com.ralmelin.anyreader.ui.maker.ImageElement
import com.ralmelin.anyreader.ui.maker.MakerFontFamily
import com.ralmelin.anyreader.ui.maker.MakerShape
import com.ralmelin.anyreader.ui.maker.MakerTemplate
import com.ralmelin.anyreader.ui.maker.MakerTextAlign
import com.ralmelin.anyreader.ui.maker.PdfMakerScreen
import com.ralmelin.anyreader.ui.maker.PdfMakerViewModel
import com.ralmelin.anyreader.ui.maker.ShapeElement
import com.ralmelin.anyreader.ui.maker.TableElement
import com.ralmelin.anyreader.ui.maker.TextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Room for the page on the canvas; a dialog's text field can't be typed into at a set size (Robolectric #8460). */
const val TALL = "w480dp-h1000dp-mdpi"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfMakerScreenTest {
    /**
     * A compose rule with no activity of the app's own, so the screen gets only what setContent
     * provides.
     */
    @get:Rule val rule = createComposeRule()
    /**
     * Built here and handed to the screen, so tests can call it directly and read its state.
     */
    private val vm = PdfMakerViewModel(RuntimeEnvironment.getApplication())
    private val s get() = vm.state.value
    /** Results the system pickers hand back, in launch order. */
    private val picks = ArrayDeque<Uri>()
    private var opened: Uri? = null
    /**
     * Set by the screen's back callback; tests reset it to check whether a second Back leaves.
     */
    private var left = false
    /** The canvas size the page was fitted to when the screen opened; a selection keeps that fit. */
    private var fitted = IntSize.Zero

    /**
     * The template is passed by enum name and the project as a Uri string; null starts a blank
     * document.
     */
    private fun show(template: String = "BLANK", project: Uri? = null) {
        val registry = object : ActivityResultRegistry() {
            // Every launch, whatever its contract, is answered at once with the next queued Uri,
            // so picks must hold one Uri per launch; an empty queue makes removeFirst throw.
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, picks.removeFirst())
            }
        }
        // Provided through LocalActivityResultRegistryOwner so launchers registered under the
        // screen use this registry instead of an activity's.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // A 612 × 792 point page titled "Doc"; the lambdas record a back request and a Uri
                // handed to the open callback.
                PdfMakerScreen(612f, 792f, "Doc", template, project?.toString(), { left = true }, { opened = it }, vm)
            }
        }
        // Read once, right after the first composition, before any zoom could change the layout.
        fitted = canvas.fetchSemanticsNode().size
    }

    /**
     * Scrolls the node into view when it sits in a scrollable container; runCatching ignores nodes
     * that have none, then clicks.
     */
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()
    private fun text(t: String) = rule.onNodeWithText(t).tap()
    private fun desc(d: String) = rule.onNodeWithContentDescription(d).tap()
    private fun waitFor(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private val canvas get() = rule.onNodeWithContentDescription("Page canvas")

    /** Where page point (x, y) lies on the canvas at its starting zoom. */
    private fun at(x: Float, y: Float): Offset {
        val size = fitted
        // Fits the page inside the canvas with a 6 % margin. For a 480 × 800 canvas and a 612 ×
        // 792 page: min(0.784, 1.01) × 0.94 ≈ 0.737.
        val fit = minOf(size.width / s.pageWidthPts, size.height / s.pageHeightPts) * 0.94f
        // Centres the scaled page, then adds the scaled point: with that fit the page is about 451
        // wide, so page x 0 lands near canvas x 14.5.
        return Offset((size.width - s.pageWidthPts * fit) / 2f + x * fit, (size.height - s.pageHeightPts * fit) / 2f + y * fit)
    }
    /** A tap at [p] on the canvas, or a drag from it by [by]. */
    private fun drag(p: Offset, by: Offset = Offset.Zero) =
        canvas.performTouchInput { if (by == Offset.Zero) click(p) else swipe(p, p + by, 300) }
    /**
     * bounds gives the element's box in page points; its centre is mapped to a canvas offset for a
     * tap.
     */
    private fun centerOf(id: Long) = vm.bounds(s.elements.first { it.id == id }).let { at(it.centerX(), it.centerY()) }

    @Test fun startsTheChosenTemplateAtThePageSize() {
        // The page size passed to the screen must reach the state unchanged, and the Identity
        // template starts with three elements, "Your Name" first.
        show(template = MakerTemplate.IDENTITY.name)
        rule.onNodeWithText("Page 1 of 1").assertExists()
        assertEquals(612f to 792f, s.pageWidthPts to s.pageHeightPts)
        assertEquals("Your Name", (s.elements.first() as TextElement).text)
        assertEquals(3, s.elements.size)
    }

    @Test fun addsTextImageShapeAndTable() {
        // Queued before show, since the Add image button launches the picker that consumes it.
        picks += Uri.fromFile(redPng())
        show()
        text("Add text")
        rule.onNode(hasSetTextAction()).performTextInput("Hello")
        desc("Increase New text size"); desc("New text color Red"); text("Bold"); text("Serif")
        text("Add")
        val t = s.elements.single() as TextElement
        // The swatch labelled Red stores 0xFFE53935 and Bold sets the bold flag.
        assertEquals(listOf("Hello", 20f, 0xFFE53935.toInt(), true), listOf(t.text, t.sizePt, t.colorArgb, t.bold))
        text("Add shape"); text("Ellipse")
        text("Add table"); desc("Increase Rows"); desc("Increase Font size"); desc("New grid color Blue"); text("Add")
        val table = s.elements.last() as TableElement
        assertEquals(listOf(4, 3, 13f, 0xFF1E88E5.toInt()), listOf(table.rows, table.cols, table.fontSizePt, table.gridColorArgb))
        text("Add image")
        // The image loads off the main thread; idling the main looper on each poll lets the result
        // land in the state.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); s.elements.any { it is ImageElement } }
        assertEquals(MakerShape.ELLIPSE, s.elements.filterIsInstance<ShapeElement>().single().shape)
    }

    @Test @Config(qualifiers = TALL) fun selectsMovesResizesAndEditsInPlace() {
        show()
        vm.addText("Hello there friend", 40f, 0xFF000000.toInt(), false, false, MakerFontFamily.SANS)
        val id = s.selectedId!!
        // Page point (5, 5) is an empty corner, so the tap clears the selection addText left.
        drag(at(5f, 5f))
        assertEquals(null, s.selectedId)
        drag(centerOf(id))
        assertEquals(id, s.selectedId)
        val x0 = s.elements.single().x
        // A 60 px drag on the canvas; the assert only requires a move of more than 20 points.
        drag(centerOf(id), Offset(60f, 0f))
        assertTrue(s.elements.single().x > x0 + 20f)
        val b = vm.bounds(s.elements.single())
        // Dragging from the bottom-right corner of the bounds resizes, so the width must grow by
        // over 20 points.
        drag(at(b.right, b.bottom), Offset(80f, 0f))
        assertTrue(vm.bounds(s.elements.single()).width() > b.width() + 20f)
        // Tapping the already selected text opens it for editing in place, where its text is
        // replaced.
        drag(centerOf(id))
        rule.onNodeWithText("Hello there friend").performTextReplacement("Bye")
        desc("Done editing")
        assertEquals("Bye", (s.elements.single() as TextElement).text)
    }

    @Test fun stylesTextImageAndShape() {
        show()
        vm.addText("Hi", 16f, 0, false, false, MakerFontFamily.SANS)
        // One Increase raises 16 to 18; Italic, Underline, Center and Mono each set their own
        // field.
        desc("Increase Text size"); desc("Text color Green"); text("Italic"); text("Underline"); text("Center"); text("Mono")
        val t = s.elements.single() as TextElement
        assertEquals(listOf(18f, 0xFF43A047.toInt(), true, true, MakerTextAlign.CENTER, "MONO"),
            listOf(t.sizePt, t.colorArgb, t.italic, t.underline, t.align, t.family.name))
        vm.addShape(MakerShape.RECT)
        // Fill and Stroke choose which colour the palette sets next: Blue goes to the fill, Red to
        // the stroke.
        text("Fill"); desc("Shape color Blue"); text("Stroke"); desc("Shape color Red"); desc("Increase Stroke width")
        val sh = s.elements.last() as ShapeElement
        assertEquals(listOf(0xFF1E88E5.toInt(), 0xFFE53935.toInt(), 3f), listOf(sh.fillArgb, sh.strokeArgb, sh.strokeWidthPt))
        vm.addImage(Uri.fromFile(redPng()))
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); s.elements.size == 3 }
        desc("Decrease Opacity"); desc("Increase Corner radius"); desc("Increase Border width"); desc("Border color Purple")
        val i = s.elements.last() as ImageElement
        assertEquals(listOf(0.9f, 4f, 1f, 0xFF8E24AA.toInt()), listOf(i.opacity, i.cornerRadiusPt, i.borderWidthPt, i.borderColorArgb))
    }

    @Test @Config(qualifiers = TALL) fun tableCellsAreSelectedMergedStyledAndEdited() {
        show()
        vm.addTable(3, 3, 12f, 0)
        val t0 = s.elements.single() as TableElement
        // Cell centres are taken from the table as first added; (1, 2) is still the same cell
        // after a row is added at the bottom.
        fun cell(r: Int, c: Int) = at(t0.colX(c) + t0.colWidths[c] / 2, t0.rowY(r) + t0.rowHeights[r] / 2)
        text("Select cells")
        // A drag from the centre of (0, 0) to the centre of (1, 1) selects a 2 × 2 range.
        drag(cell(0, 0), cell(1, 1) - cell(0, 0))
        // With Cell border chosen, Red is applied to the table's grid colour, as the assert below
        // shows.
        text("Merge"); text("Cell bold"); desc("Cell color Yellow"); text("Cell border"); desc("Cell color Red")
        text("Add row"); desc("Increase Column width")
        val t = s.elements.single() as TableElement
        assertEquals(2 to 2, t.cells[0][0].rowSpan to t.cells[0][0].colSpan)
        assertTrue(t.cells[0][0].bold && t.cells[1][1].covered)
        assertEquals(listOf(0xFFFDD835.toInt(), 0xFFE53935.toInt(), 4), listOf(t.cells[0][0].fillArgb, t.gridColorArgb, t.rows))
        // Increase Column width adds 8 points to column 0.
        assertEquals(t0.colWidths[0] + 8f, t.colWidths[0])
        text("Split")
        assertTrue((s.elements.single() as TableElement).cells.flatten().none { it.covered })
        text("Select cells")
        // After Select cells, a single tap on (1, 2) opens that cell's text for typing.
        drag(cell(1, 2))
        rule.onNode(hasSetTextAction()).performTextInput("Cell")
        desc("Done editing")
        assertEquals("Cell", (s.elements.single() as TableElement).cells[1][2].text)
    }

    @Test fun arrangesElementsWithUndoAndRedo() {
        show()
        vm.addShape(MakerShape.RECT); vm.addShape(MakerShape.LINE)
        // LINE was added last and is selected, so Send to back puts it first; Duplicate then makes
        // 3, Delete makes 2, Undo restores 3 and Redo removes one again.
        desc("Send to back")
        assertEquals(MakerShape.LINE, (s.elements.first() as ShapeElement).shape)
        desc("Bring to front"); desc("Duplicate")
        assertEquals(3, s.elements.size)
        desc("Delete element"); desc("Undo")
        assertEquals(3, s.elements.size)
        desc("Redo")
        assertEquals(2, s.elements.size)
    }

    @Test fun managesPagesAndTheirBackground() {
        show()
        desc("Add page"); desc("Add page")
        rule.onNodeWithText("Page 3 of 3").assertExists()
        // Tapping the page label offers Go to page entries; from page 1, Next page goes to page 2,
        // which Delete page removes.
        text("Page 3 of 3"); text("Go to page 1")
        desc("Next page")
        rule.onNodeWithText("Page 2 of 3").assertExists()
        desc("Delete page")
        rule.onNodeWithText("Page 1 of 2").assertExists()
        text("Background"); desc("Background Grey")
        assertEquals(0xFF9E9E9E.toInt(), s.pageBackgroundArgb)
    }

    @Test fun undoOfDeletePageBringsThePageBack() {
        show()
        desc("Add page")
        // The shape on page 2 makes the deleted page non-empty, and Undo must bring it back along
        // with the page count.
        vm.addShape(MakerShape.ELLIPSE)
        desc("Delete page"); desc("Undo")
        rule.onNodeWithText("Page 1 of 2").assertExists()
        desc("Redo")
        rule.onNodeWithText("Page 1 of 1").assertExists()
    }

    @Test @Config(qualifiers = "w320dp") fun thePageBarFitsANarrowPhone() {
        show()
        // On a 320dp wide screen the Background button in the page bar must stay no taller than 48
        // dp.
        assertTrue(rule.onNodeWithText("Background").getBoundsInRoot().height <= 48.dp)
    }

    @Test fun aSelectionLeavesThePageWhereItIs() {
        show(template = MakerTemplate.IDENTITY.name)
        val name = s.elements.first().id
        // The spot is computed once; tapping it twice selects the name, then opens it for editing,
        // so the page must not move between the taps.
        val spot = centerOf(name)
        drag(spot)
        assertEquals(name, s.selectedId)
        drag(spot)
        rule.onNodeWithText("Your Name").assert(hasSetTextAction())
    }

    @Test fun exportsPdfAndPngAndSavesTheProject() {
        val pdf = cacheFile("doc.pdf"); val png = cacheFile("doc.png"); val project = cacheFile("doc.ardoc")
        // Consumed in launch order: PDF export, PNG export, then project save.
        picks += listOf(Uri.fromFile(pdf), Uri.fromFile(png), Uri.fromFile(project))
        show()
        desc("More"); text("Export as PDF")
        waitFor("PDF exported")
        // After a PDF export the screen hands the written Uri to the open callback.
        assertEquals(Uri.fromFile(pdf), opened)
        desc("More"); text("Export page as PNG")
        waitFor("Page exported as PNG")
        assertTrue(pdf.length() > 0 && png.length() > 0)
        // The change makes the document dirty, so the save must clear the dirty flag.
        vm.addShape(MakerShape.RECT)
        desc("Save project")
        waitFor("Project saved")
        assertTrue(!s.dirty && project.length() > 0)
    }

    @Test fun reopensASavedProjectWithItsImages() {
        // The project is saved by a separate view model, then opened through the screen's project
        // argument; its title "Again" shows when loading is done.
        val src = newMaker()
        src.addImage(Uri.fromFile(redPng()))
        // Waits up to 500 × 10 ms for the asynchronous image load before saving.
        repeat(500) { if (src.state.value.elements.isEmpty()) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        val file = cacheFile("again.ardoc")
        src.saveProject(Uri.fromFile(file), "Again"); src.finish()
        show(project = Uri.fromFile(file))
        waitFor("Again")
        val img = s.elements.single() as ImageElement
        assertEquals(40, vm.bitmapFor(img.imageId)!!.width)
    }

    @Test fun leavingWithUnsavedChangesAsksFirst() {
        show()
        // With no changes Back leaves at once; after a change it must stay until Discard is
        // chosen.
        desc("Back")
        assertTrue(left)
        left = false
        vm.addShape(MakerShape.RECT)
        desc("Back")
        assertTrue(!left)
        text("Discard")
        assertTrue(left)
    }
}
