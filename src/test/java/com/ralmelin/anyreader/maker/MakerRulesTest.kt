/*
 * Tests PdfMakerViewModel directly, with no screen: undo and redo history, page deletion, table
 * cell selection, merging and splitting, project save and reopen, and PDF and PNG export. The
 * top-level helpers are shared with PdfMakerScreenTest: newMaker builds an A4 view model,
 * cacheFile gives a fresh cache path, finish polls the status of work run off the main thread, and
 * redPng writes a small image. Native graphics mode makes bitmaps decode, compress and hold real
 * pixels, so images and exported pages can be checked pixel by pixel.
 */
package com.ralmelin.anyreader.maker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.ralmelin.anyreader.ui.editor.ExportStatus
import com.ralmelin.anyreader.ui.maker.CellSelection
import com.ralmelin.anyreader.ui.maker.ImageElement
import com.ralmelin.anyreader.ui.maker.MakerShape
import com.ralmelin.anyreader.ui.maker.MakerTemplate
import com.ralmelin.anyreader.ui.maker.PdfMakerViewModel
import com.ralmelin.anyreader.ui.maker.ShapeElement
import com.ralmelin.anyreader.ui.maker.TableElement
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** A new blank A4 document's view model. */
fun newMaker(template: MakerTemplate = MakerTemplate.BLANK) =
    PdfMakerViewModel(RuntimeEnvironment.getApplication()).apply { init(595f, 842f, "Doc", template) }

/**
 * Deletes any file of that name so no test sees output from an earlier one; the returned File may
 * not exist yet.
 */
fun cacheFile(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { delete() }

/** Waits for the export, save or open running off the main thread and returns how it ended. */
fun PdfMakerViewModel.finish(): ExportStatus {
    // Polls up to 1000 times at 10 ms and returns the first status that isn't Working; after about
    // 10 seconds it returns whatever is there, even Working, so callers' asserts fail instead of
    // hanging.
    repeat(1000) { if (state.value.export !is ExportStatus.Working) return state.value.export; Thread.sleep(10) }
    return state.value.export
}

/** A red 40 x 20 PNG in the cache dir. */
fun redPng(): File = cacheFile("red.png").apply {
    // 0xFFFF0000 is opaque red in ARGB, the colour the round-trip tests read back.
    val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
    // PNG is lossless, so the quality argument has no effect and the pixels survive exactly.
    outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MakerRulesTest {
    /**
     * JUnit builds a new test instance per test, so each test starts from a fresh blank document.
     */
    private val vm = newMaker()
    private val s get() = vm.state.value
    private fun table() = s.elements.filterIsInstance<TableElement>().single()

    @Test fun undoRedoWalkTheHistoryAndANewChangeDropsRedo() {
        vm.addShape(MakerShape.RECT); vm.addShape(MakerShape.LINE)
        vm.undo()
        assertEquals(listOf(MakerShape.RECT), s.elements.map { (it as ShapeElement).shape })
        assertTrue(s.canRedo)
        vm.redo()
        assertEquals(2, s.elements.size)
        // Adding a shape after an undo must clear the redo that undo made possible.
        vm.undo(); vm.addShape(MakerShape.ARROW)
        assertFalse(s.canRedo)
        vm.undo(); vm.undo()
        assertTrue(s.elements.isEmpty()); assertFalse(s.canUndo)
    }

    @Test fun deleteDuplicateReorderAndPageDeleteAfterSaveOrUndoAreUnsavedAndDropRedo() {
        vm.addShape(MakerShape.RECT)
        val id = s.selectedId
        // finish waits for the save, so the document is clean before the changes that follow.
        vm.saveProject(Uri.fromFile(cacheFile("d.ardoc")), "Doc"); vm.finish()
        // Deleting after a save must mark the document dirty; each later step undoes, then makes a
        // change that must drop redo.
        vm.deleteSelected()
        assertTrue(s.dirty)
        vm.undo(); vm.select(id); vm.duplicateSelected()
        assertFalse(s.canRedo)
        vm.undo(); vm.select(id); vm.sendSelectedToBack()
        assertFalse(s.canRedo)
        vm.addPage(); vm.addShape(MakerShape.LINE); vm.undo(); vm.deleteCurrentPage()
        assertFalse(s.canRedo)
    }

    /**
     * Deleting the only page keeps it. With one shape on each of three pages, deleting page 1
     * removes the LINE, moves the ARROW from page 2 to page 1 and leaves page 0 current.
     */
    @Test fun deletingAPageDropsItsElementsAndShiftsLaterPages() {
        vm.deleteCurrentPage()
        assertEquals(1, s.pageCount) // the only page stays
        vm.addShape(MakerShape.RECT)
        vm.addPage(); vm.addShape(MakerShape.LINE)
        vm.addPage(); vm.addShape(MakerShape.ARROW)
        vm.showPage(1); vm.deleteCurrentPage()
        assertEquals(2, s.pageCount); assertEquals(0, s.currentPage)
        assertEquals(listOf(0, 1), s.elements.map { it.page })
        assertEquals(MakerShape.ARROW, (s.elements[1] as ShapeElement).shape)
    }

    @Test fun cellRangesNormalizeAndGrowToWholeRowsOrColumns() {
        // A 4-row, 3-column table; selecting (2, 2) and extending to (0, 1) normalises to top 0,
        // left 1, bottom 2, right 2.
        vm.addTable(4, 3, 12f, 0)
        vm.selectCell(table().id, 2, 2); vm.extendCellSelection(0, 1)
        assertEquals(listOf(0, 1, 2, 2), s.cellSelection!!.run { listOf(top, left, bottom, right) })
        // Whole rows widen the range to columns 0..2, and whole columns from (1, 1) give rows 0..3
        // in column 1.
        vm.selectWholeRows()
        assertEquals(listOf(0, 0, 2, 2), s.cellSelection!!.run { listOf(top, left, bottom, right) })
        vm.selectCell(table().id, 1, 1); vm.selectWholeColumns()
        assertEquals(CellSelection(table().id, 0, 1, 3, 1), s.cellSelection)
    }

    @Test fun mergeCoversTheRangeAndSplitRestoresIt() {
        vm.addTable(3, 3, 12f, 0)
        // A single-cell selection doesn't merge; extending to (2, 2) then gives cell (1, 1) spans
        // of 2 × 2, covers the other three cells, and collapses the selection to that cell.
        vm.selectCell(table().id, 1, 1); vm.mergeSelectedCells()
        assertTrue(table().cells.flatten().none { it.covered }) // a single cell doesn't merge
        vm.extendCellSelection(2, 2); vm.mergeSelectedCells()
        val c = table().cells
        assertEquals(2 to 2, c[1][1].rowSpan to c[1][1].colSpan)
        assertTrue(c[1][2].covered && c[2][1].covered && c[2][2].covered)
        assertEquals(CellSelection(table().id, 1, 1, 1, 1), s.cellSelection)
        vm.splitSelectedCells()
        assertTrue(table().cells.flatten().all { !it.covered && it.rowSpan == 1 && it.colSpan == 1 })
    }

    @Test fun removingARowOrColumnUndoesMerges() {
        vm.addTable(3, 3, 12f, 0)
        vm.selectCell(table().id, 0, 0); vm.extendCellSelection(0, 1); vm.mergeSelectedCells()
        // Removing a row or column must clear the merges, leaving no covered cells and no spans
        // above 1.
        vm.tableRemoveRow()
        assertEquals(2, table().rows)
        assertTrue(table().cells.flatten().none { it.covered || it.colSpan > 1 })
        vm.selectCell(table().id, 0, 0); vm.extendCellSelection(1, 0); vm.mergeSelectedCells()
        vm.tableRemoveCol()
        assertEquals(listOf(2, 2), table().cells.map { it.size })
        assertTrue(table().cells.flatten().none { it.covered || it.rowSpan > 1 })
    }

    @Test fun projectRoundTripKeepsEveryKindAndItsImages() {
        val src = newMaker(MakerTemplate.IDENTITY)
        src.addTable(2, 2, 11f, 0xFF1E88E5.toInt())
        src.updateCellText(0, 0, "Cell")
        src.addImage(Uri.fromFile(redPng()))
        // The Identity template's 3 elements plus the table and the image make 5; the image loads
        // asynchronously, so the loop idles the main looper until the count reaches 5.
        repeat(500) { if (src.state.value.elements.size < 5) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        // The background and the second page are set so that both must come back from the file.
        src.setPageBackground(0xFFFDD835.toInt()); src.addPage()
        val file = cacheFile("p.ardoc")
        src.saveProject(Uri.fromFile(file), "Saved")
        assertEquals(ExportStatus.Done, src.finish())
        assertFalse(src.state.value.dirty)

        val back = PdfMakerViewModel(RuntimeEnvironment.getApplication())
        back.openProject(Uri.fromFile(file)); back.finish()
        val a = src.state.value; val b = back.state.value
        // Elements are compared with equals, so every field of every kind must survive the round
        // trip.
        assertEquals(a.elements, b.elements)
        assertEquals(listOf("Saved", 2, 0xFFFDD835.toInt()), listOf(b.title, b.pageCount, b.pageBackgroundArgb))
        // The image is looked up by imageId in the reopened model; its 40 × 20 size and red pixel
        // prove the bitmap was stored in the project.
        val bmp = back.bitmapFor(b.elements.filterIsInstance<ImageElement>().single().imageId)!!
        assertEquals(40 to 20, bmp.width to bmp.height)
        assertEquals(0xFFFF0000.toInt(), bmp.getPixel(5, 5))
    }

    @Test fun openingAFileThatIsNoProjectFails() {
        // A plain text file must end in Failed rather than open an empty project.
        val file = cacheFile("x.ardoc").apply { writeText("plain") }
        val v = PdfMakerViewModel(RuntimeEnvironment.getApplication())
        v.openProject(Uri.fromFile(file))
        assertTrue(v.finish() is ExportStatus.Failed)
    }

    @Test fun exportedPdfHasEveryPageAtThePageSize() {
        vm.addShape(MakerShape.RECT); vm.addPage(); vm.addPage()
        val file = cacheFile("out.pdf")
        vm.export(Uri.fromFile(file))
        assertEquals(ExportStatus.Done, vm.finish())
        // Loader is PDFBox; every page's media box must be 595 × 842 points.
        Loader.loadPDF(file).use { pdf ->
            assertEquals(3, pdf.numberOfPages)
            pdf.pages.forEach { assertEquals(595f to 842f, it.mediaBox.width to it.mediaBox.height) }
        }
    }

    @Test fun exportedPngDrawsThePageAtTwiceItsSize() {
        vm.setPageBackground(0xFFFDD835.toInt())
        vm.addShape(MakerShape.RECT)
        vm.updateSelectedShape(fillArgb = 0xFF1E88E5.toInt())
        val file = cacheFile("page.png")
        vm.exportImage(Uri.fromFile(file), 0)
        assertEquals(ExportStatus.Done, vm.finish())
        val png = BitmapFactory.decodeFile(file.path)
        // Twice the page size: 595 × 2 = 1190 wide and 842 × 2 = 1684 high. Pixel (20, 20) is in
        // the page corner and must carry the background colour; x 595 is the horizontal middle of
        // the image.
        assertEquals(1190 to 1684, png.width to png.height)
        assertEquals(0xFFFDD835.toInt(), png.getPixel(20, 20))
        assertEquals(0xFF1E88E5.toInt(), png.getPixel(595, 750)) // inside the shape at 35 %..53 % of the height
    }
}
