/*
 * Composes the maker editor: a top bar with undo, redo, project save and export, the MakerCanvas,
 * a page strip, and a scrolling panel whose controls depend on the kind of element selected on the
 * current page. All document state comes from PdfMakerViewModel's state flow; this screen holds
 * only UI flags, the last chosen text color, the fill targets, and which export is running. Saves
 * and exports go through system create-document pickers whose results start the view model's work.
 * An effect on the export status shows the result, opens an exported PDF in the reader and
 * acknowledges the status. Leaving with unsaved changes asks for confirmation first.
 */
package com.ralmelin.anyreader.ui.maker

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FlipToBack
import androidx.compose.material.icons.rounded.FlipToFront
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import com.ralmelin.anyreader.ui.editor.ExportStatus

/** Swatches offered by every color control; "None" is transparent and only offered for fills. */
private val makerPalette = listOf(
    "Black" to Color(0xFF212121), "Grey" to Color(0xFF9E9E9E), "White" to Color(0xFFFFFFFF),
    "Red" to Color(0xFFE53935), "Orange" to Color(0xFFFB8C00), "Yellow" to Color(0xFFFDD835),
    "Green" to Color(0xFF43A047), "Blue" to Color(0xFF1E88E5), "Purple" to Color(0xFF8E24AA),
)

/**
 * Any Maker: builds a document of pages from text, images, shapes and tables, exports it as a
 * PDF or the current page as a PNG, and saves or reopens it as an .ardoc project. A
 * [projectUri] reopens that project; otherwise a new document starts from [templateId]
 * (a [MakerTemplate] name) at the given page size. [onOpenReader] receives an exported PDF.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PdfMakerScreen(
    pageWidthPts: Float = 595f,
    pageHeightPts: Float = 842f,
    title: String,
    templateId: String = "BLANK",
    projectUri: String? = null,
    onBack: () -> Unit,
    onOpenReader: (Uri) -> Unit = {},
    viewModel: PdfMakerViewModel = viewModel(),
) {
    // Everything composed below reads this snapshot. The launcher callbacks instead read
    // viewModel.state.value at the moment their result arrives.
    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // The view model honours only its first init/openProject, so recomposition can't reset it.
    LaunchedEffect(Unit) {
        // Uri.parse turns the route string back into a uri. An unknown template name falls back to
        // BLANK, because valueOf throws IllegalArgumentException for names it doesn't know and
        // runCatching absorbs that.
        if (projectUri != null) viewModel.openProject(Uri.parse(projectUri))
        else viewModel.init(
            pageWidthPts, pageHeightPts, title,
            runCatching { MakerTemplate.valueOf(templateId) }.getOrDefault(MakerTemplate.BLANK),
        )
    }

    // These flags and choices use plain remember, so they reset whenever the screen leaves
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    var addingText by remember { mutableStateOf(false) }
    var addingTable by remember { mutableStateOf(false) }
    var shapeMenu by remember { mutableStateOf(false) }
    var pageMenu by remember { mutableStateOf(false) }
    var showBackground by remember { mutableStateOf(false) }
    var cellSelectMode by remember { mutableStateOf(false) }
    // Handed as a MutableState to both AddTextDialog and TextPanel; addText reads its value at the
    // moment the text is added.
    val textColor = remember { mutableStateOf(Color(0xFF212121)) }
    // true means the swatches set the fill and false the stroke. Shapes start on Stroke and cells
    // start on Fill.
    val shapeFillTarget = remember { mutableStateOf(false) }
    val cellFillTarget = remember { mutableStateOf(true) }
    // Which target the running export writes ("pdf", "png" or "project"), and the PDF's uri.
    var exportKind by remember { mutableStateOf("") }
    // Kept so that the reader can be opened with this uri once the PDF export reports Done.
    var exportedPdf by remember { mutableStateOf<Uri?>(null) }

    // exportKind is set before the export starts, so the Done handler can pick the right message.
    // A cancelled picker leaves everything as it was.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) { exportKind = "pdf"; exportedPdf = uri; viewModel.export(uri) }
    }
    // The page index is read from the view model when the picker result arrives.
    val pngLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) { exportKind = "png"; viewModel.exportImage(uri, viewModel.state.value.currentPage) }
    }
    // Projects are written with the generic binary MIME type; the suggested name ends in .ardoc.
    val projectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) { exportKind = "project"; viewModel.saveProject(uri, viewModel.state.value.title) }
    }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.addImage(uri)
    }

    // The status stays until acknowledged, which happens after its snackbar has been seen, or
    // when the screen leaves first (an exported PDF opens in the reader), so that it is not shown
    // again on return. A newer export's status stays.
    LaunchedEffect(state.export) {
        // The effect restarts whenever the status object changes, which cancels any snackbar still
        // showing for the previous status.
        when (val status = state.export) {
            is ExportStatus.Done -> {
                // exportedPdf is the uri from the last PDF picker result. PNG and project saves
                // leave it untouched, so only exportKind decides whether the reader opens.
                if (exportKind == "pdf") exportedPdf?.let(onOpenReader)
                // showSnackbar suspends until the snackbar is dismissed or times out. If the
                // screen leaves composition, the suspension is cancelled with an exception, and
                // the finally block still runs.
                try {
                    snackbarHostState.showSnackbar(when (exportKind) {
                        "pdf" -> "PDF exported"
                        "png" -> "Page exported as PNG"
                        else -> "Project saved"
                    })
                } finally {
                    // The check reads the view model's current status, not the captured state, and
                    // compares it with the status this run started for.
                    if (viewModel.state.value.export == status) viewModel.acknowledgeExport()
                }
            }
            is ExportStatus.Failed -> {
                // The failure message comes from the status itself, whatever exportKind holds.
                snackbarHostState.showSnackbar(status.message)
                viewModel.acknowledgeExport()
            }
            else -> Unit
        }
    }

    // The system back gesture is intercepted only while there are unsaved changes; otherwise it
    // passes through to the next back handler.
    BackHandler(enabled = state.dirty) { confirmLeave = true }

    // As on the canvas, an element selected on another page counts as no selection here, so no
    // element panel is shown.
    val selected = state.elements.firstOrNull { it.id == state.selectedId && it.page == state.currentPage }

    // The top-bar back arrow applies the same dirty check as BackHandler.
    ViewerScaffold(
        title = state.title,
        onBack = { if (state.dirty) confirmLeave = true else onBack() },
        snackbarHostState = snackbarHostState,
        actions = {
            IconButton(onClick = UndoAction(viewModel), enabled = state.canUndo) {
                Icon(Icons.AutoMirrored.Rounded.Undo, contentDescription = "Undo")
            }
            IconButton(onClick = RedoAction(viewModel), enabled = state.canRedo) {
                Icon(Icons.AutoMirrored.Rounded.Redo, contentDescription = "Redo")
            }
            IconButton(onClick = { projectLauncher.launch("${state.title}.ardoc") }) {
                // The suggested name is the document title plus .ardoc, and the picker lets the
                // user change it.
                Icon(Icons.Rounded.Save, contentDescription = "Save project")
            }
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "More") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Export as PDF") }, onClick = {
                        menuOpen = false
                        pdfLauncher.launch("${state.title}.pdf")
                    })
                    // Page numbers in file names count from 1, so page index 0 suggests
                    // "<title>-page1.png".
                    DropdownMenuItem(text = { Text("Export page as PNG") }, onClick = {
                        menuOpen = false
                        pngLauncher.launch("${state.title}-page${state.currentPage + 1}.png")
                    })
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The progress bar shows only while the status is Working.
            if (state.export is ExportStatus.Working) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Cell-select mode reaches the canvas only while a table is selected. Selecting
            // another kind of element leaves the flag set but without effect on the canvas.
            MakerCanvas(viewModel, state, cellSelectMode && selected is TableElement, Modifier.weight(1f).fillMaxWidth())
            HorizontalDivider()
            // ── Pages ──
            FlowRow(Modifier.fillMaxWidth().padding(horizontal = 4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                // Built during each composition of this row and called with a zero-based page
                // index.
                val showPage = ShowPageAction(viewModel)
                // The arrows disable at the first and last page, so from here showPage is only
                // called with indices from 0 to pageCount - 1.
                IconButton(onClick = { showPage(state.currentPage - 1) }, enabled = state.currentPage > 0) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "Previous page")
                }
                Box {
                    // The label counts from 1, while currentPage counts from 0.
                    TextButton(onClick = { pageMenu = true }) { Text("Page ${state.currentPage + 1} of ${state.pageCount}") }
                    DropdownMenu(expanded = pageMenu, onDismissRequest = { pageMenu = false }) {
                        repeat(state.pageCount) { i ->
                            DropdownMenuItem(text = { Text("Go to page ${i + 1}") }, onClick = { pageMenu = false; showPage(i) })
                        }
                    }
                }
                IconButton(onClick = { showPage(state.currentPage + 1) }, enabled = state.currentPage < state.pageCount - 1) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "Next page")
                }
                IconButton(onClick = AddPageAction(viewModel)) { Icon(Icons.Rounded.Add, contentDescription = "Add page") }
                // The button is disabled when there is only one page, so the last remaining page
                // can't be deleted.
                IconButton(onClick = DeleteCurrentPageAction(viewModel), enabled = state.pageCount > 1) {
                    Icon(Icons.Rounded.Delete, contentDescription = "Delete page")
                }
                // This only toggles whether the background swatches appear in the panel below.
                TextButton(onClick = { showBackground = !showBackground }) { Text("Background") }
            }
            // The panel is capped at 240 dp and scrolls, so the canvas above, weighted to fill the
            // rest, keeps most of the height.
            Column(Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                // The background takes an ARGB int. None is not offered, so no transparent
                // background can be picked here.
                if (showBackground) Swatches("Background", withNone = false) { viewModel.setPageBackground(it.toArgb()) }
                // ── Insert ──
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { addingText = true }) { Text("Add text") }
                    TextButton(onClick = { imagePicker.launch("image/*") }) { Text("Add image") }
                    Box {
                        TextButton(onClick = { shapeMenu = true }) { Text("Add shape") }
                        DropdownMenu(expanded = shapeMenu, onDismissRequest = { shapeMenu = false }) {
                            // There is one menu item per MakerShape constant, and each adds its
                            // shape directly.
                            MakerShape.entries.forEach { shape ->
                                DropdownMenuItem(text = { Text(shape.label) }, onClick = { shapeMenu = false; viewModel.addShape(shape) })
                            }
                        }
                    }
                    TextButton(onClick = { addingTable = true }) { Text("Add table") }
                }
                // Actions shared by every kind of element come first; the panel for the specific
                // kind follows.
                if (selected != null) {
                    HorizontalDivider()
                    FlowRow {
                        IconButton(onClick = DuplicateSelectedAction(viewModel)) { Icon(Icons.Rounded.ContentCopy, contentDescription = "Duplicate") }
                        IconButton(onClick = DeleteSelectedAction(viewModel)) { Icon(Icons.Rounded.Delete, contentDescription = "Delete element") }
                        IconButton(onClick = BringSelectedToFrontAction(viewModel)) { Icon(Icons.Rounded.FlipToFront, contentDescription = "Bring to front") }
                        IconButton(onClick = SendSelectedToBackAction(viewModel)) { Icon(Icons.Rounded.FlipToBack, contentDescription = "Send to back") }
                    }
                }
                when (selected) {
                    is TextElement -> TextPanel(selected, viewModel, textColor)
                    is ImageElement -> ImagePanel(selected, viewModel)
                    is ShapeElement -> ShapePanel(selected, viewModel, shapeFillTarget)
                    is TableElement -> TablePanel(selected, state.cellSelection, viewModel, cellSelectMode, cellFillTarget) {
                        // Leaving select mode also clears any cell range held in the view model.
                        cellSelectMode = it
                        if (!it) viewModel.clearCellSelection()
                    }
                    null -> Unit
                }
            }
        }
    }

    // Each dialog closes itself through its lambda, which clears its flag.
    if (addingText) AddTextDialog(viewModel, textColor) { addingText = false }
    if (addingTable) AddTableDialog(viewModel) { addingTable = false }
    if (confirmLeave) {
        // Discard calls onBack without saving, so the unsaved changes are lost.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Discard changes?") },
            text = { Text("This document has changes that aren't saved as a project.") },
            confirmButton = { TextButton(onClick = { confirmLeave = false; onBack() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Keep editing") } },
        )
    }
}

/** A labelled row of color swatches; each swatch reads "<label> <color name>" to screen readers. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Swatches(label: String, withNone: Boolean, onPick: (Color) -> Unit) {
    FlowRow(verticalArrangement = Arrangement.Center, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp))
        // None is appended last and only where withNone is true; picking it passes
        // Color.Transparent.
        val colors = if (withNone) makerPalette + ("None" to Color.Transparent) else makerPalette
        colors.forEach { (name, color) ->
            Box(
                Modifier
                    .padding(vertical = 4.dp)
                    .size(24.dp)
                    .background(color, CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    .clickable { onPick(color) }
                    .semantics { contentDescription = "$label $name" },
            )
        }
    }
}

/** A value with minus and plus buttons, described as "Decrease <label>" / "Increase <label>". */
@Composable
private fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        IconButton(onClick = onMinus) { Icon(Icons.Rounded.Remove, contentDescription = "Decrease $label") }
        Text(value)
        IconButton(onClick = onPlus) { Icon(Icons.Rounded.Add, contentDescription = "Increase $label") }
    }
}

/** Chips for the three alignments; [current] is shown selected. */
@Composable
private fun AlignChips(current: MakerTextAlign?, onPick: (MakerTextAlign) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Labels are the constant names in lowercase with the first letter capitalised; a constant
        // named RIGHT would show as "Right".
        MakerTextAlign.entries.forEach { a ->
            FilterChip(selected = current == a, onClick = { onPick(a) },
                label = { Text(a.name.lowercase().replaceFirstChar { it.uppercase() }) })
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TextPanel(el: TextElement, vm: PdfMakerViewModel, textColor: MutableState<Color>) {
    // The size changes in 2 pt steps, and minus never takes it below 6 pt, so at 7 pt minus gives
    // 6. The label truncates, so 12.5 pt shows as 12.
    Stepper("Text size", "${el.sizePt.toInt()} pt",
        { vm.updateSelectedText(sizePt = (el.sizePt - 2f).coerceAtLeast(6f)) },
        { vm.updateSelectedText(sizePt = el.sizePt + 2f) })
    // The pick goes through TextColorChange together with the element, whereas the add dialog
    // passes null.
    Swatches("Text color", withNone = false, onPick = TextColorChange(el, vm, textColor))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each toggle sends the inverse of the element's current flag, so every tap flips it.
        FilterChip(selected = el.bold, onClick = { vm.updateSelectedText(bold = !el.bold) }, label = { Text("Bold") })
        FilterChip(selected = el.italic, onClick = { vm.updateSelectedText(italic = !el.italic) }, label = { Text("Italic") })
        FilterChip(selected = el.underline, onClick = { vm.updateSelectedText(underline = !el.underline) }, label = { Text("Underline") })
        MakerFontFamily.entries.forEach { f ->
            FilterChip(selected = el.family == f, onClick = { vm.updateSelectedText(family = f) }, label = { Text(f.label) })
        }
    }
    AlignChips(el.align) { vm.updateSelectedText(align = it) }
}

@Composable
private fun ImagePanel(el: ImageElement, vm: PdfMakerViewModel) {
    // Opacity moves in 0.1 steps and stays between 0.1 and 1, so an image can't be made fully
    // invisible here. The label shows opacity x 100, truncated.
    Stepper("Opacity", "${(el.opacity * 100).toInt()}%",
        { vm.updateSelectedImage(opacity = (el.opacity - 0.1f).coerceAtLeast(0.1f)) },
        { vm.updateSelectedImage(opacity = (el.opacity + 0.1f).coerceAtMost(1f)) })
    // Corner radius and border width have a floor of 0 but no ceiling.
    Stepper("Corner radius", "${el.cornerRadiusPt.toInt()} pt",
        { vm.updateSelectedImage(cornerRadiusPt = (el.cornerRadiusPt - 4f).coerceAtLeast(0f)) },
        { vm.updateSelectedImage(cornerRadiusPt = el.cornerRadiusPt + 4f) })
    Stepper("Border width", "${el.borderWidthPt.toInt()} pt",
        { vm.updateSelectedImage(borderWidthPt = (el.borderWidthPt - 1f).coerceAtLeast(0f)) },
        { vm.updateSelectedImage(borderWidthPt = el.borderWidthPt + 1f) })
    // None is not offered, so a picked border color is always opaque or one of the palette colors.
    Swatches("Border color", withNone = false) { vm.updateSelectedImage(borderColorArgb = it.toArgb()) }
}

@Composable
private fun ShapePanel(el: ShapeElement, vm: PdfMakerViewModel, fillTarget: MutableState<Boolean>) {
    // The chips flip a screen-level target, which stays the same as other shapes are selected.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        FilterChip(selected = fillTarget.value, onClick = { fillTarget.value = true }, label = { Text("Fill") })
        FilterChip(selected = !fillTarget.value, onClick = { fillTarget.value = false }, label = { Text("Stroke") })
    }
    // None appears only while Fill is the target, so a stroke can't be made transparent here.
    Swatches("Shape color", withNone = fillTarget.value, onPick = ShapeColorChange(vm, fillTarget))
    // The stroke width has a floor of 1 pt.
    Stepper("Stroke width", "${el.strokeWidthPt.toInt()} pt",
        { vm.updateSelectedShape(strokeWidthPt = (el.strokeWidthPt - 1f).coerceAtLeast(1f)) },
        { vm.updateSelectedShape(strokeWidthPt = el.strokeWidthPt + 1f) })
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TablePanel(
    t: TableElement,
    sel: CellSelection?,
    vm: PdfMakerViewModel,
    cellSelectMode: Boolean,
    cellFillTarget: MutableState<Boolean>,
    onCellSelectMode: (Boolean) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The chip toggles through onCellSelectMode, which also clears the range when select mode
        // is turned off.
        FilterChip(selected = cellSelectMode, onClick = { onCellSelectMode(!cellSelectMode) }, label = { Text("Select cells") })
        TextButton(onClick = TableAddRowAction(vm)) { Text("Add row") }
        TextButton(onClick = TableRemoveRowAction(vm)) { Text("Remove row") }
        TextButton(onClick = TableAddColAction(vm)) { Text("Add column") }
        TextButton(onClick = TableRemoveColAction(vm)) { Text("Remove column") }
    }
    // The font stepper applies to the whole table and has a 6 pt floor.
    Stepper("Table font", "${t.fontSizePt.toInt()} pt",
        { vm.setTableFont((t.fontSizePt - 1f).coerceAtLeast(6f)) }, { vm.setTableFont(t.fontSizePt + 1f) })
    Swatches("Grid color", withNone = false, onPick = TableGridColorChange(vm))
    // The cell tools below need a range on this table; a range left over from another table hides
    // them.
    if (sel == null || sel.tableId != t.id) return
    // The anchor is the range's top-left cell. The bold and alignment chips show its state, and
    // the bold toggle sends its inverse for the whole range. An index outside the cells hides the
    // rest of the panel.
    val anchor = t.cells.getOrNull(sel.top)?.getOrNull(sel.left) ?: return
    HorizontalDivider()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = SelectWholeRowsAction(vm)) { Text("Whole rows") }
        TextButton(onClick = SelectWholeColumnsAction(vm)) { Text("Whole columns") }
        TextButton(onClick = MergeSelectedCellsAction(vm)) { Text("Merge") }
        TextButton(onClick = SplitSelectedCellsAction(vm)) { Text("Split") }
        FilterChip(selected = anchor.bold, onClick = { vm.styleSelectedCells(bold = !anchor.bold) }, label = { Text("Cell bold") })
    }
    AlignChips(anchor.align) { vm.styleSelectedCells(align = it) }
    Swatches("Cell text", withNone = false) { vm.styleSelectedCells(textColorArgb = it.toArgb()) }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        FilterChip(selected = cellFillTarget.value, onClick = { cellFillTarget.value = true }, label = { Text("Cell fill") })
        FilterChip(selected = !cellFillTarget.value, onClick = { cellFillTarget.value = false }, label = { Text("Cell border") })
    }
    // None is offered only for the fill, so cell borders can't be made transparent here.
    Swatches("Cell color", withNone = cellFillTarget.value, onPick = CellFillColorChange(vm, cellFillTarget))
    // The width and height steppers act only on the range's first column and first row, in steps
    // of 8 pt and 4 pt. The view model receives the new value, not the change.
    val w = t.colWidths[sel.left]
    val h = t.rowHeights[sel.top]
    Stepper("Column width", "${w.toInt()} pt", { vm.setColumnWidth(sel.left, w - 8f) }, { vm.setColumnWidth(sel.left, w + 8f) })
    Stepper("Row height", "${h.toInt()} pt", { vm.setRowHeight(sel.top, h - 4f) }, { vm.setRowHeight(sel.top, h + 4f) })
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddTextDialog(vm: PdfMakerViewModel, textColor: MutableState<Color>, onDismiss: () -> Unit) {
    // State is fresh on each opening; only the color carries over, through textColor.
    var text by remember { mutableStateOf("") }
    var size by remember { mutableStateOf(18f) }
    var bold by remember { mutableStateOf(false) }
    var italic by remember { mutableStateOf(false) }
    var family by remember { mutableStateOf(MakerFontFamily.SANS) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add text") },
        text = {
            Column {
                // Add stays disabled until the text contains a non-blank character. The text is
                // then sent exactly as typed, spaces included.
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Text") })
                // Uses the same 2 pt steps and 6 pt floor as the text panel.
                Stepper("New text size", "${size.toInt()} pt", { size = (size - 2f).coerceAtLeast(6f) }, { size += 2f })
                // No element is passed, so the pick only becomes the color of new text.
                Swatches("New text color", withNone = false, onPick = TextColorChange(null, vm, textColor))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FilterChip(selected = bold, onClick = { bold = !bold }, label = { Text("Bold") })
                    FilterChip(selected = italic, onClick = { italic = !italic }, label = { Text("Italic") })
                    MakerFontFamily.entries.forEach { f ->
                        FilterChip(selected = family == f, onClick = { family = f }, label = { Text(f.label) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.addText(text, size, textColor.value.toArgb(), bold, italic, family)
                onDismiss()
            }, enabled = text.isNotBlank()) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun AddTableDialog(vm: PdfMakerViewModel, onDismiss: () -> Unit) {
    // The defaults give a 3 by 3 table at 12 pt. Rows and columns have a floor of 1 and no
    // ceiling.
    var rows by remember { mutableStateOf(3) }
    var cols by remember { mutableStateOf(3) }
    var font by remember { mutableStateOf(12f) }
    var grid by remember { mutableStateOf(Color(0xFF212121)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add table") },
        text = {
            Column {
                Stepper("Rows", "$rows", { rows = (rows - 1).coerceAtLeast(1) }, { rows++ })
                Stepper("Columns", "$cols", { cols = (cols - 1).coerceAtLeast(1) }, { cols++ })
                Stepper("Font size", "${font.toInt()} pt", { font = (font - 1f).coerceAtLeast(6f) }, { font += 1f })
                // The grid color chosen here stays local to this dialog, unlike the text color,
                // which is shared with the text panel.
                Swatches("New grid color", withNone = false) { grid = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.addTable(rows, cols, font, grid.toArgb()); onDismiss() }) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
