/*
 * Shows a JSON document loaded by a view model, either as a collapsible, colour-coded tree or as
 * scrollable pretty-printed text. The screen starts a load for the given uri and then draws from
 * the view model's state: a spinner, an error message, or the loaded content with an optional
 * banner above it. The tree comes from flattening the parsed root into one row per visible node. A
 * set of expanded path strings owned by the tree decides which nodes are visible. Toggling a row,
 * expanding all or collapsing all replaces that set, and the rows are rebuilt from it. Copy puts
 * the pretty text on the clipboard and confirms with a snackbar.
 */
package com.ralmelin.anyreader.ui.viewer.json

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.data.json.JsonNode
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import com.ralmelin.anyreader.ui.theme.typeExcel
import com.ralmelin.anyreader.ui.theme.typeJson
import com.ralmelin.anyreader.ui.theme.typePowerPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun JsonViewerScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    onEditSource: () -> Unit,
    viewModel: JsonViewerViewModel = viewModel(),
) {
    // Keyed on uri, so the load runs again only when a different document is opened, not on every
    // recomposition.
    LaunchedEffect(uri) { viewModel.load(uri) }
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Held in remember rather than in the view model, so the choice is lost when this composable
    // leaves composition.
    var showRaw by remember { mutableStateOf(false) }

    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        actions = {
            val loaded = state as? JsonViewerState.Loaded
            if (loaded != null && loaded.root != null) {
                // The toggle appears only when a root was parsed, since without one the content
                // always falls back to raw text.
                IconButton(onClick = { showRaw = !showRaw }) {
                    if (showRaw) Icon(Icons.Rounded.AccountTree, contentDescription = "Tree view")
                    else Icon(Icons.Rounded.Code, contentDescription = "Raw view")
                }
            }
            if (loaded != null) {
                // Copies the pretty text, not the tree, and uses the display name as the clip
                // label.
                IconButton(onClick = { copyToClipboard(context, displayName, scope, snackbarHostState, loaded.pretty) }) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy")
                }
                IconButton(onClick = onEditSource) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Edit source")
                }
            }
        },
    ) { padding: PaddingValues ->
        when (val s = state) {
            is JsonViewerState.Loading -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is JsonViewerState.Error -> Box(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    s.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            is JsonViewerState.Loaded -> Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A Loaded state can also carry an error; it is shown as a banner above the
                // content instead of replacing it.
                if (s.error != null) InfoBanner(s.error)
                val root = s.root
                // Raw text is shown when the user asked for it or when no root exists, so a null
                // root never reaches the tree.
                if (root != null && !showRaw) {
                    JsonTree(root)
                } else {
                    RawJson(s.pretty)
                }
            }
        }
    }
}

private fun copyToClipboard(
    context: Context,
    label: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    text: String,
) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    // Setting the clip is synchronous, but showSnackbar suspends, so it is launched in the
    // screen's scope.
    scope.launch { snackbarHostState.showSnackbar("Copied to clipboard") }
}

// --- Tree view ------------------------------------------------------------

@Composable
private fun JsonTree(root: JsonNode) {
    val colors = JsonColors(
        key = MaterialTheme.colorScheme.primary,
        string = typeExcel,
        number = typePowerPoint,
        literal = typeJson,
        punctuation = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Starts with only the root open. Keying on root resets the set when a new document arrives,
    // so old paths never point into a different tree.
    var expanded by remember(root) { mutableStateOf(setOf("$")) }
    // Rebuilt only when the root or the expanded set changes; every toggle assigns a new set, so
    // the change is always seen.
    val rows = remember(root, expanded) { flatten(root, expanded) }

    Column(Modifier.fillMaxSize()) {
        // Tree controls
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Expand all lists every object and array path; collapse all goes back to root-only.
            IconButton(onClick = { expanded = allContainerPaths(root) }, content = expandAllIcon)
            IconButton(onClick = { expanded = setOf("$") }, content = collapseAllIcon)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Each path is unique among the rows, so it serves as a stable key and rows keep their
            // identity as neighbours open and close.
            items(rows, key = { it.path }) { row ->
                JsonRowItem(row, colors) {
                    // Only this row's path is added or removed. Descendants keep their entries, so
                    // reopening a parent restores the children that were open before.
                    expanded = if (row.path in expanded) expanded - row.path else expanded + row.path
                }
            }
        }
    }
}

@Composable
private fun JsonRowItem(row: JsonRow, colors: JsonColors, onToggle: () -> Unit) {
    // Only containers are clickable, so tapping a scalar does nothing. Indentation is 8dp plus
    // 16dp per level; depth 2 gives 40dp.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = row.expandable) { onToggle() }
            .padding(start = (8 + row.depth * 16).dp, top = 3.dp, end = 16.dp, bottom = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (row.expandable) {
            Icon(
                imageVector = if (row.expanded) Icons.Rounded.ExpandMore else Icons.Rounded.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
        } else {
            // 22dp equals the 18dp icon plus the 4dp spacer, so scalar text lines up with the text
            // of sibling containers.
            Spacer(Modifier.width(22.dp))
        }
        Text(
            rowAnnotated(row, colors),
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/**
 * Colours for each token kind, resolved from the theme once in JsonTree and passed to every row.
 */
private data class JsonColors(
    val key: Color,
    val string: Color,
    val number: Color,
    val literal: Color,
    val punctuation: Color,
)

/**
 * Builds one styled line: an optional quoted key and colon, then the value. Containers show their
 * child count instead of their contents, so an array of three items reads [ 3 ]. Numbers use their
 * raw text, so the source formatting is kept.
 */
private fun rowAnnotated(row: JsonRow, c: JsonColors) = buildAnnotatedString {
    if (row.key != null) {
        withStyle(SpanStyle(color = c.key)) { append("\"${row.key}\"") }
        withStyle(SpanStyle(color = c.punctuation)) { append(": ") }
    }
    when (row.node) {
        is JsonNode.Obj -> withStyle(SpanStyle(color = c.punctuation)) { append("{ ${row.node.entries.size} }") }
        is JsonNode.Arr -> withStyle(SpanStyle(color = c.punctuation)) { append("[ ${row.node.items.size} ]") }
        is JsonNode.Str -> withStyle(SpanStyle(color = c.string)) { append("\"${row.node.value}\"") }
        is JsonNode.Num -> withStyle(SpanStyle(color = c.number)) { append(row.node.raw) }
        is JsonNode.Bool -> withStyle(SpanStyle(color = c.literal)) { append(row.node.value.toString()) }
        // Null is a single object, so it is matched by equality rather than with is.
        JsonNode.Null -> withStyle(SpanStyle(color = c.literal)) { append("null") }
    }
}

// --- Raw pretty view ------------------------------------------------------

@Composable
private fun RawJson(pretty: String) {
    val horizontal = rememberScrollState()
    // The text is split once per change, so the lazy list composes only the lines on screen.
    val lines = remember(pretty) { pretty.lines() }
    SelectionContainer {
        // The horizontal scroll wraps the whole list, so long lines stay unwrapped and every line
        // shifts together.
        LazyColumn(Modifier.fillMaxSize().horizontalScroll(horizontal)) {
            itemsIndexed(lines) { _, line ->
                Text(
                    line,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

@Composable
private fun InfoBanner(message: String) {
    // A full-width tinted strip for messages that accompany loaded content.
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.tertiaryContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}

// --- Flattening -----------------------------------------------------------

private data class JsonRow(
    val path: String,
    val depth: Int,
    val key: String?,
    val node: JsonNode,
    val expandable: Boolean,
    val expanded: Boolean,
)

/**
 * Builds the visible rows in display order by depth-first walk, descending only into containers
 * whose path is in the expanded set. Paths are "$" for the root, "$.i" for the i-th object member
 * and "$[i]" for array items, so "$.0[2].1" is the second member of the third item of the first
 * member; keys are left out, so two keys can't build the same path. Collapsed subtrees are
 * never visited, so the row count tracks what is open rather than document size.
 */
private fun flatten(root: JsonNode, expanded: Set<String>): List<JsonRow> {
    val out = ArrayList<JsonRow>()
    fun visit(key: String?, node: JsonNode, path: String, depth: Int) {
        // Only objects and arrays can open; a scalar's path in the set is ignored.
        val expandable = node is JsonNode.Obj || node is JsonNode.Arr
        // A container opens only when its exact path is listed. An open child under a closed
        // parent stays hidden because the walk never reaches it.
        val isOpen = expandable && path in expanded
        // Each row is added before its children, giving pre-order, so a parent sits directly above
        // its contents.
        out.add(JsonRow(path, depth, key, node, expandable, isOpen))
        if (isOpen) {
            // Child paths use the entry's position. They must follow the same order as in
            // allContainerPaths, or the expand-all paths would not match the ones built here.
            when (node) {
                is JsonNode.Obj -> node.entries.entries.forEachIndexed { i, (k, v) -> visit(k, v, "$path.$i", depth + 1) }
                is JsonNode.Arr -> node.items.forEachIndexed { i, v -> visit(null, v, "$path[$i]", depth + 1) }
                else -> Unit
            }
        }
    }
    /**
     * The root has no key and sits at depth 0.
     */
    visit(null, root, "$", 0)
    return out
}

/**
 * Collects the path of every object and array, empty ones included, using the same scheme as
 * flatten. For example, {"a":[1,{}]} yields "$", "$.0" and "$.0[1]".
 */
private fun allContainerPaths(root: JsonNode): Set<String> {
    val set = HashSet<String>()
    fun visit(node: JsonNode, path: String) {
        // Scalars add nothing, so the set holds only paths that flatten can open.
        when (node) {
            is JsonNode.Obj -> { set.add(path); node.entries.values.forEachIndexed { i, v -> visit(v, "$path.$i") } }
            is JsonNode.Arr -> { set.add(path); node.items.forEachIndexed { i, v -> visit(v, "$path[$i]") } }
            else -> Unit
        }
    }
    visit(root, "$")
    return set
}
