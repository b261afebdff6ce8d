package com.ralmelin.anyreader.ui.editor

import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import kotlin.math.min

/** Size of new text, in points. */
private const val TEXT_SIZE_PT = 16f

/** Ink stroke width in points; InkDrawHandler makes the highlighter five times wider. */
private const val INK_WIDTH_PT = 2f

/** Tool bar labels. */
private val toolLabels = mapOf(
    EditorTool.MOVE to "Move",
    EditorTool.WHITEOUT to "Whiteout",
    EditorTool.TEXT to "Text",
    EditorTool.INK to "Ink",
    EditorTool.HIGHLIGHT to "Highlight",
)

/** The colours offered for text and strokes, with the names read out for each swatch. */
private val palette = listOf(
    "Black" to Color(0xFF000000),
    "Red" to Color(0xFFE53935),
    "Blue" to Color(0xFF1E88E5),
    "Green" to Color(0xFF43A047),
    "Yellow" to Color(0xFFFDD835),
)

/**
 * Edits a PDF page by page: whiteout rectangles, text, ink and highlighter strokes drawn over the
 * rendered page, moved, deleted and undone; export writes a new PDF with every page and its edits.
 */
@Composable
fun PdfEditorScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    viewModel: PdfEditorViewModel = viewModel(),
) {
    LaunchedEffect(uri) { viewModel.load(uri) }
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    val snackbarHostState = remember { SnackbarHostState() }
    val currentColor = remember { mutableStateOf(Color.Black) }
    // The point a new text goes to while its dialog is open.
    var textRequest by remember { mutableStateOf<PointF?>(null) }
    var editingText by remember { mutableStateOf(false) }
    val selectedText = state.edits.firstOrNull { it.id == state.selectedEditId } as? TextEdit

    // A cancelled picker returns null and nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { out ->
        if (out != null) viewModel.export(out)
    }

    // The status is acknowledged once its message has been shown.
    LaunchedEffect(state.export) {
        when (val status = state.export) {
            is ExportStatus.Done -> {
                snackbarHostState.showSnackbar("Edited PDF saved")
                viewModel.acknowledgeExport()
            }
            is ExportStatus.Failed -> {
                snackbarHostState.showSnackbar("Couldn't export: ${status.message}")
                viewModel.acknowledgeExport()
            }
            else -> Unit
        }
    }

    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        actions = {
            IconButton(onClick = remember(viewModel) { UndoAction(viewModel) }, enabled = state.canUndo) {
                Icon(Icons.AutoMirrored.Rounded.Undo, contentDescription = "Undo")
            }
            IconButton(onClick = remember(viewModel) { DeleteSelectedAction(viewModel) }, enabled = state.selectedEditId != null) {
                Icon(Icons.Rounded.Delete, contentDescription = "Delete")
            }
            IconButton(
                onClick = { exportLauncher.launch("${displayName.removeSuffix(".pdf")}-edited.pdf") },
                enabled = !state.loading && state.error == null && state.export != ExportStatus.Working,
            ) { Icon(Icons.Rounded.Save, contentDescription = "Export") }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when {
                state.error != null -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                    Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
                }
                state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                else -> {
                    if (state.export == ExportStatus.Working) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text("Exporting…", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 16.dp))
                    }
                    val setTool = remember(viewModel) { SetToolAction(viewModel) }
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        EditorTool.entries.forEach { tool ->
                            FilterChip(selected = state.tool == tool, onClick = { setTool(tool) }, label = { Text(toolLabels.getValue(tool)) })
                        }
                    }
                    ColorRow(currentColor.value, remember(viewModel) { ColorSelectAction(viewModel, currentColor, stateHolder) })
                    if (selectedText != null) {
                        // Changes of the selected text: its words, and its size two points at a time.
                        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { editingText = true }) { Text("Edit text") }
                            TextButton(onClick = { viewModel.updateSelectedText(sizePt = (selectedText.sizePt - 2f).coerceAtLeast(2f)) }) { Text("A−") }
                            Text("${selectedText.sizePt.toInt()} pt", style = MaterialTheme.typography.labelMedium)
                            TextButton(onClick = { viewModel.updateSelectedText(sizePt = selectedText.sizePt + 2f) }) { Text("A+") }
                        }
                    }
                    PageArea(viewModel, state, currentColor.value, onRequestText = { textRequest = it }, modifier = Modifier.weight(1f))
                    val showPage = remember(viewModel) { ShowPageAction(viewModel) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { showPage(state.currentPage - 1) }, enabled = state.currentPage > 0) {
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "Previous page")
                        }
                        Text("Page ${state.currentPage + 1} of ${state.pageCount}", style = MaterialTheme.typography.labelLarge)
                        IconButton(onClick = { showPage(state.currentPage + 1) }, enabled = state.currentPage < state.pageCount - 1) {
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "Next page")
                        }
                    }
                }
            }
        }
    }

    textRequest?.let { point ->
        TextDialog(title = "Add text", initial = "", onDismiss = { textRequest = null }) { text ->
            viewModel.addText(point.x, point.y, text, TEXT_SIZE_PT, currentColor.value.toArgb())
            textRequest = null
        }
    }
    if (editingText && selectedText != null) {
        TextDialog(title = "Edit text", initial = selectedText.text, onDismiss = { editingText = false }) { text ->
            viewModel.updateSelectedText(text = text)
            editingText = false
        }
    }
}

/** The colour swatches; the current one is ringed. */
@Composable
private fun ColorRow(current: Color, onPick: (Color) -> Unit) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        palette.forEach { (name, color) ->
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(color)
                    .then(if (color == current) Modifier.border(3.dp, MaterialColors.selection, CircleShape) else Modifier)
                    .clickable { onPick(color) }
                    .semantics { contentDescription = name }
            )
        }
    }
}

/**
 * The current page fitted into the area, with its edits, the drag previews and the selection
 * drawn over it; zoom and pan apply to the page and everything on it.
 */
@Composable
private fun PageArea(
    viewModel: PdfEditorViewModel,
    state: EditorUiState,
    currentColor: Color,
    onRequestText: (PointF) -> Unit,
    modifier: Modifier,
) {
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val dragRect = remember { mutableStateOf<RectF?>(null) }
    val inkPoints = remember { mutableStateOf<List<PointF>>(emptyList()) }
    BoxWithConstraints(modifier.fillMaxWidth().clipToBounds(), contentAlignment = Alignment.Center) {
        // View pixels per page point, fitting the whole page.
        val fitScale = min(constraints.maxWidth / state.pageWidthPts, constraints.maxHeight / state.pageHeightPts)
        val widthPx = state.pageWidthPts * fitScale
        val heightPx = state.pageHeightPts * fitScale
        // Handlers are kept while their inputs stay the same, so a state change doesn't cut a
        // gesture short.
        val pinch = remember(widthPx, heightPx) { PinchGestureHandler(zoom, pan, widthPx, heightPx) }
        val toolInput = when (state.tool) {
            EditorTool.MOVE -> {
                val select = remember(fitScale) { TapSelectHandler(viewModel, fitScale) }
                val move = remember(fitScale) { TapDragMoveHandler(viewModel, fitScale) }
                Modifier.pointerInput(select, select).pointerInput(move, move)
            }
            EditorTool.WHITEOUT -> {
                val rect = remember(fitScale) { DragSelectRectHandler(fitScale, dragRect, viewModel) }
                Modifier.pointerInput(rect, rect)
            }
            EditorTool.TEXT -> {
                val tap = remember(fitScale) { TapRequestTextHandler(onRequestText, fitScale) }
                Modifier.pointerInput(tap, tap)
            }
            EditorTool.INK, EditorTool.HIGHLIGHT -> {
                val ink = remember(fitScale, state.tool, currentColor) {
                    InkDrawHandler(fitScale, inkPoints, viewModel, state, INK_WIDTH_PT, currentColor)
                }
                Modifier.pointerInput(ink, ink)
            }
        }
        val density = LocalDensity.current
        Canvas(
            Modifier.size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() })
                .graphicsLayer {
                    scaleX = zoom.floatValue
                    scaleY = zoom.floatValue
                    translationX = pan.value.x
                    translationY = pan.value.y
                }
                .pointerInput(pinch, pinch)
                .then(toolInput)
                .semantics { contentDescription = "Page" }
        ) {
            state.pageBitmap?.let { drawImage(it.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt())) }
            val outline = 1.5.dp.toPx() / fitScale
            scale(fitScale, fitScale, pivot = Offset.Zero) {
                state.edits.filter { it.page == state.currentPage }.forEach { edit ->
                    drawEdit(edit)
                    if (edit.id == state.selectedEditId) drawSelection(viewModel, edit, outline)
                }
                dragRect.value?.let { r ->
                    drawRect(MaterialColors.selection, Offset(r.left, r.top), Size(r.width(), r.height()), style = Stroke(outline))
                }
                inkPoints.value.takeIf { it.size >= 2 }?.let { points ->
                    drawPath(
                        PdfEditorViewModel.pathFrom(points).asComposePath(), currentColor,
                        style = Stroke(INK_WIDTH_PT, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}

/** Draws one edit in page points, as the export draws it. */
private fun DrawScope.drawEdit(edit: PageEdit) {
    when (edit) {
        is MaskEdit -> drawRect(Color.White, Offset(edit.rect.left, edit.rect.top), Size(edit.rect.width(), edit.rect.height()))
        is TextEdit -> drawIntoCanvas { canvas ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = edit.colorArgb
                textSize = edit.sizePt
            }
            edit.text.split('\n').forEachIndexed { i, line ->
                canvas.nativeCanvas.drawText(line, edit.x, edit.y + i * edit.sizePt * 1.2f, paint)
            }
        }
        is InkEdit -> drawPath(
            PdfEditorViewModel.pathFrom(edit.points).asComposePath(),
            if (edit.isHighlight) Color(edit.colorArgb).copy(alpha = 90 / 255f) else Color(edit.colorArgb),
            style = Stroke(edit.strokeWidthPt, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Outlines the selected edit: its rectangle, its text bounds, or its stroke retraced. */
private fun DrawScope.drawSelection(viewModel: PdfEditorViewModel, edit: PageEdit, width: Float) {
    val rect = when (edit) {
        is MaskEdit -> edit.rect
        is TextEdit -> viewModel.textBounds(edit)
        is InkEdit -> {
            drawPath(PdfEditorViewModel.pathFrom(edit.points).asComposePath(), MaterialColors.selection, style = Stroke(width))
            return
        }
    }
    drawRect(MaterialColors.selection, Offset(rect.left, rect.top), Size(rect.width(), rect.height()), style = Stroke(width))
}

/** Asks for a text; the confirm button needs some text. */
@Composable
private fun TextDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Text") }) },
        confirmButton = { TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
