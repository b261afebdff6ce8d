package com.ralmelin.anyreader.ui.viewer.text

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.data.FileKind
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import com.ralmelin.anyreader.ui.theme.typeExcel
import com.ralmelin.anyreader.ui.theme.typeJson
import com.ralmelin.anyreader.ui.theme.typePowerPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Code files with more lines than this aren't syntax-highlighted.
 */
private const val MAX_HIGHLIGHT_LINES = 20_000

@Composable
fun TextViewerScreen(
    uri: Uri,
    displayName: String,
    kind: FileKind,
    onBack: () -> Unit,
    startInEdit: Boolean = false,
    viewModel: TextViewerViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both the read-only lines and the editor use this font choice.
    val monospaced = kind == FileKind.JSON || kind == FileKind.LOG || kind == FileKind.CODE

    // Keyed on uri only, so a new file reloads but recomposition does not. The flag asks for JSON
    // handling only when the kind is JSON.
    LaunchedEffect(uri) { viewModel.load(uri, kind == FileKind.JSON) }

    // The original plain-text lines stay around even after highlighting (search and copy use them).
    var searchVisible by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf(listOf<Int>()) }
    var currentMatch by remember { mutableIntStateOf(0) }
    var wordWrap by remember { mutableStateOf(true) }
    var menuOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // ── Editor state ─────────────────────────────────────────────────────────
    // The editor edits the whole file as one text field, kept separate from [state].
    // `editMode` swaps the body to the field, and the top-bar actions to Save.
    var editMode by remember { mutableStateOf(false) }
    var editorText by remember { mutableStateOf("") }
    var originalText by remember { mutableStateOf("") }
    var confirmDiscard by remember { mutableStateOf(false) }
    // `startInEdit` is honoured once, on the first load — the flag is consumed whether or not
    // entering edit mode actually succeeds.
    var autoEditConsumed by remember { mutableStateOf(false) }
    // Always false outside edit mode, so viewing never counts as having unsaved changes.
    val dirty = editMode && editorText != originalText

    val saveAsMime = when (kind) {
        FileKind.JSON -> "application/json"
        FileKind.MARKDOWN -> "text/markdown"
        else -> "text/plain"
    }
    // A cancelled picker returns null and nothing is written.
    val saveAsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(saveAsMime)) { saveUri ->
        if (saveUri != null) viewModel.saveAs(saveUri, editorText)
    }

    // A null from textForEditing means the file is too large for one field. Search is hidden
    // because the editor replaces the line list it drives.
    val enterEdit: () -> Unit = {
        val text = viewModel.textForEditing()
        if (text == null) {
            // Too large to edit safely as one field — tell the user rather than doing nothing.
            Toast.makeText(context, "This file is too large to edit here", Toast.LENGTH_SHORT).show()
        } else {
            editorText = text
            originalText = text
            searchVisible = false
            editMode = true
        }
    }

    // Jump straight into edit mode when requested — once, the first time the file reaches [Loaded].
    LaunchedEffect(state, startInEdit) {
        // The flag is set before enterEdit runs, so a file too large to edit is not retried each
        // time state changes again.
        if (startInEdit && !autoEditConsumed && state is TextViewerState.Loaded) {
            autoEditConsumed = true
            enterEdit()
        }
    }

    // Snackbar off `saveStatus`. A `Failed` that needs the user to decide where to put a copy also
    // launches the system save-as picker.
    LaunchedEffect(saveStatus) {
        val status = saveStatus
        when (status) {
            is SaveStatus.Saved -> {
                // Matching originalText to the saved text makes dirty false, which disables Save
                // until the next edit. The view model holds the text that was written, which
                // misses what was typed while the save ran.
                originalText = viewModel.textForEditing() ?: editorText
                snackbarHostState.showSnackbar(if (status.savedAs) "Saved as a new file" else "Saved")
                // showSnackbar suspends until the snackbar is dismissed or times out, so the
                // status is acknowledged only after the message has been seen.
                viewModel.acknowledgeSave()
            }
            is SaveStatus.Failed -> {
                if (status.needsSaveAs) {
                    snackbarHostState.showSnackbar("${status.message} — choose where to save a copy")
                    // The picker opens only after the snackbar finishes. displayName is the
                    // suggested name, and the callback writes the current editorText.
                    saveAsLauncher.launch(displayName)
                    viewModel.acknowledgeSave()
                } else {
                    snackbarHostState.showSnackbar("Couldn't save: ${status.message}")
                    viewModel.acknowledgeSave()
                }
            }
            else -> Unit
        }
    }

    // Back while editing cancels the edit rather than leaving the viewer (and losing unsaved text).
    BackHandler(enabled = editMode) {
        // Same rule as the top-bar back action: unsaved changes ask for confirmation, otherwise
        // edit mode just closes.
        if (dirty) confirmDiscard = true else editMode = false
    }

    // Search: recompute match line-indices whenever the query or the loaded lines change.
    val loadedLines = (state as? TextViewerState.Loaded)?.lines ?: emptyList()
    LaunchedEffect(query, state) {
        // Queries shorter than two characters clear the matches. applySearchHighlight uses the
        // same threshold, so the two must stay in step.
        if (query.length < 2) { matches = emptyList(); return@LaunchedEffect }
        // The scan runs off the main thread. Each result is an index into loadedLines, which is
        // also the LazyColumn item index, because the banners sit outside the list.
        matches = withContext(Dispatchers.Default) {
            loadedLines.indices.filter { loadedLines[it].contains(query, ignoreCase = true) }
        }
        // A new result set always restarts at the first match.
        currentMatch = 0
    }
    // This scrolls whenever the result set or the selected match changes. getOrNull makes an empty
    // result a no-op.
    LaunchedEffect(matches, currentMatch) { matches.getOrNull(currentMatch)?.let { listState.animateScrollToItem(it) } }

    // Top bar title; marks edit mode.
    val clipboardLabel = if (editMode) "Edit • $displayName" else displayName

    ViewerScaffold(
        title = clipboardLabel,
        onBack = { if (editMode) { if (dirty) confirmDiscard = true else editMode = false } else onBack() },
        snackbarHostState = snackbarHostState,
        actions = {
            if (editMode) {
                // Save commits in place (a failure that needs a new location falls back to save-as).
                TextButton(onClick = { viewModel.save(uri, editorText) }, enabled = dirty && saveStatus !is SaveStatus.Working) { SaveLabel() }
            } else {
                if (state is TextViewerState.Loaded) {
                    IconButton(onClick = { enterEdit() }) {
                        EditIcon()
                    }
                    // Copy uses the loaded lines joined with "\n". For a truncated file, only the
                    // lines shown are copied.
                    IconButton(onClick = {
                        copyToClipboard(context, displayName, loadedLines.joinToString("\n"))
                        scope.launch { snackbarHostState.showSnackbar("Copied") }
                    }) { CopyIcon() }
                }
                IconButton(onClick = { searchVisible = !searchVisible }) { SearchIcon() }
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // The file itself is shared as a stream, typed text/plain whatever its
                        // kind. The read grant lets the receiving app open the uri.
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(send, "Share file"))
                }) { ShareIcon() }
                Box {
                    IconButton(onClick = { menuOpen = true }) { MoreIcon() }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text(if (wordWrap) "Disable word wrap" else "Enable word wrap") }, onClick = { wordWrap = !wordWrap; menuOpen = false })
                        // The save-as callback writes editorText, so it is filled from the file
                        // text before the picker opens; a file too large to edit opens no picker.
                        DropdownMenuItem(text = { SaveAsLabel() }, onClick = {
                            menuOpen = false
                            val text = viewModel.textForEditing()
                            if (text == null) {
                                Toast.makeText(context, "This file is too large to edit here", Toast.LENGTH_SHORT).show()
                            } else {
                                editorText = text
                                saveAsLauncher.launch(displayName)
                            }
                        })
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (editMode) {
                // Edit mode swaps the read-only lines for a plain text field over the whole file —
                // same body padding and the same monospace choice as the read-only view.
                TextField(
                    value = editorText,
                    onValueChange = { editorText = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding(),
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = if (monospaced) FontFamily.Monospace else FontFamily.Default,
                    ),
                    placeholder = { Text("Start typing") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            } else {
                if (searchVisible) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = { SearchPlaceholder() },
                            trailingIcon = {
                                if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { ClearIcon() }
                            },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        if (matches.isNotEmpty()) {
                            // The counter is shown 1-based, so the first match reads "1/5".
                            Text(
                                "${currentMatch + 1}/${matches.size}",
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 6.dp),
                            )
                        }
                        IconButton(
                            onClick = { if (matches.isNotEmpty()) currentMatch = (currentMatch - 1 + matches.size) % matches.size },
                            enabled = matches.isNotEmpty(),
                        ) { PreviousMatchIcon() }
                        IconButton(
                            onClick = { if (matches.isNotEmpty()) currentMatch = (currentMatch + 1) % matches.size },
                            enabled = matches.isNotEmpty(),
                        ) { NextMatchIcon() }
                    }
                }

                when (val s = state) {
                    is TextViewerState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    is TextViewerState.Error -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(s.message, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
                    }
                    is TextViewerState.Loaded -> {
                        s.jsonError?.let { InfoBanner(it) }
                        if (s.truncated) {
                            // Set when the loader stopped early. Search, copy and the editor see
                            // only these lines.
                            InfoBanner("Large file — showing the first 100,000 lines")
                        }
                        val colors = CodeHighlighter.Colors(
                            base = MaterialTheme.colorScheme.onSurface,
                            keyword = MaterialTheme.colorScheme.primary,
                            string = MaterialTheme.colorScheme.tertiary,
                            number = typeExcel,
                            type = typePowerPoint,
                            comment = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            key = typeJson,
                        )
                        // Code files of up to [MAX_HIGHLIGHT_LINES] lines are highlighted once per load
                        // (not per recompose). Larger code files keep the plain view.
                        val lines = s.lines
                        // The result is cached per load and only recomputed when lines, kind or
                        // colors change. null means the plain view.
                        val highlighted = remember(lines, kind, colors) {
                            if (kind == FileKind.CODE && lines.size <= MAX_HIGHLIGHT_LINES) CodeHighlighter.highlight(lines, displayName, colors) else null
                        }
                        val horizontalScroll = rememberScrollState()
                        SelectionContainer {
                            // Horizontal scrolling is added only when wrap is off. With wrap on,
                            // lines wrap to the screen width instead.
                            LazyColumn(
                                Modifier.fillMaxSize()
                                    .then(if (wordWrap) Modifier else Modifier.horizontalScroll(horizontalScroll)),
                                state = listState,
                            ) {
                                itemsIndexed(s.lines) { index, rawLine ->
                                    val base = highlighted?.getOrElse(index) { AnnotatedString(rawLine) } ?: AnnotatedString(rawLine)
                                    // The search marks are layered on per line at composition, on
                                    // top of any syntax colours.
                                    val line = applySearchHighlight(base, query)
                                    Text(
                                        text = line,
                                        style = MaterialTheme.typography.bodySmall.copy(
                                            fontFamily = if (monospaced) FontFamily.Monospace else FontFamily.Default,
                                        ),
                                        maxLines = if (wordWrap) Int.MAX_VALUE else 1,
                                        softWrap = wordWrap,
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 1.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Discarding unsaved edits is confirmed, since it throws away the in-memory text (the file on disk
    // is untouched).
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = { DiscardEditsTitle() },
            text = { DiscardEditsBody() },
            confirmButton = { TextButton(onClick = { confirmDiscard = false; editMode = false }) { DiscardLabel() } },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }) { KeepEditingLabel() } },
        )
    }
}

/**
 * Puts [text] on the clipboard under [label].
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Full-width notice shown above the loaded text.
 */
@Composable
private fun InfoBanner(message: String) {
    Text(
        message,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.tertiaryContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * Highlight occurrences of [query] within an already-composed [base] line. Built on top of
 * [CodeHighlighter]'s output (or plain text) rather than replacing it, so search always composes
 * with syntax highlighting instead of stomping over it.
 */
private fun applySearchHighlight(base: AnnotatedString, query: String): AnnotatedString {
    if (query.length < 2) return base
    val text = base.text
    // Lines without a match are returned as they are, so no new string is built for them.
    if (!text.contains(query, ignoreCase = true)) return base
    return buildAnnotatedString {
        // Appending base keeps its existing spans, and the search background is added on top.
        append(base)
        var i = 0
        while (true) {
            // The case-insensitive search resumes after each match, so matches never overlap. For
            // example, "aa" in "aaa" marks only characters 0–2.
            i = text.indexOf(query, i, ignoreCase = true)
            if (i < 0) break
            addStyle(SpanStyle(background = Color(0x66FFC107)), i, i + query.length)
            i += query.length
        }
    }
}
