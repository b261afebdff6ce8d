/*
 * Shows a Word document as a scrollable list of styled blocks where the text can be selected. The
 * screen starts in a loading state. It then reads and parses the file off the main thread through
 * loadDocx, and switches to either an error view or a lazy list in which DocxBlock draws each
 * parsed block. Headings and paragraphs turn their formatted spans into annotated text through
 * spansToAnnotated, and table rows are laid out as cells of fixed width. The top-bar action and
 * the error view both pass the same uri to another app with the DOCX MIME type.
 */
package com.ralmelin.anyreader.ui.viewer.office

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ralmelin.anyreader.data.office.DocxParser
import com.ralmelin.anyreader.data.office.OfficeFiles
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import com.ralmelin.anyreader.util.openWithAnotherApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DocxViewerScreen(uri: Uri, displayName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The producer restarts whenever uri changes. loadDocx does blocking file work, so it runs on
    // the IO dispatcher, and its result replaces Loading only once parsing has finished or failed.
    val state by produceState<DocxState>(DocxState.Loading, uri) {
        value = withContext(Dispatchers.IO) { loadDocx(context, uri) }
    }
    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        actions = {
            IconButton(onClick = {
                openWithAnotherApp(context, uri, DOCX_MIME)
            }) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open with another app")
            }
        }
    ) { padding ->
        when (val s = state) {
            DocxState.Loading ->
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            is DocxState.Error ->
                ErrorWithFallback(
                    message = s.message,
                    modifier = Modifier.fillMaxSize().padding(padding),
                    onOpenExternally = { openWithAnotherApp(context, uri, DOCX_MIME) }
                )
            is DocxState.Loaded -> SelectionContainer {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp)
                ) {
                    // Each parsed block is one lazy item, so only the blocks on screen are
                    // composed.
                    items(s.blocks) { DocxBlock(it) }
                }
            }
        }
    }
}

/**
 * Copies the document to the cache, parses it and removes the copy. An exception may carry no
 * message, so a fixed fallback text keeps the error screen from being blank.
 */
private fun loadDocx(context: Context, uri: Uri): DocxState = try {
    // The parser takes a File, so the content behind the uri is first copied to a local file with
    // a .docx suffix.
    val file = OfficeFiles.copyToCache(context, uri, ".docx")
    // The finally deletes the copy whether parsing succeeds or throws, and any parser exception
    // still reaches the outer catch. If the copy itself throws, there is no file to delete.
    val blocks = try { DocxParser.parse(file) } finally { file.delete() }
    DocxState.Loaded(blocks)
} catch (e: Exception) {
    DocxState.Error(e.message ?: "Couldn't read this document")
}

@Composable
private fun DocxBlock(block: DocxParser.Block) {
    when (block) {
        is DocxParser.Block.Heading -> {
            // Levels 1 to 3 get their own styles, and every other value, such as 0 or 4, falls
            // back to titleMedium.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.headlineMedium
                2 -> MaterialTheme.typography.headlineSmall
                3 -> MaterialTheme.typography.titleLarge
                else -> MaterialTheme.typography.titleMedium
            }
            // Bold is forced on top of the chosen heading style, so spans in a heading look bold
            // whatever their own flags say.
            Text(
                text = spansToAnnotated(block.spans),
                style = style.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(top = 14.dp, bottom = 4.dp)
            )
        }
        is DocxParser.Block.Paragraph -> Row(
            modifier = Modifier.padding(vertical = 5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // List items get a bold bullet in the primary color and an 8dp gap. Top alignment
            // keeps the bullet level with the first line when the text wraps.
            if (block.isListItem) {
                Text(
                    "•",
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = spansToAnnotated(block.spans),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        is DocxParser.Block.TableRow -> {
            // Each table row keeps its own scroll state, so rows scroll sideways one at a time and
            // are not tied to the rows around them.
            val scroll = rememberScrollState()
            Row(
                modifier = Modifier
                    .horizontalScroll(scroll)
                    .background(
                        if (block.isFirstRow)
                            MaterialTheme.colorScheme.surfaceContainerHigh
                        else MaterialTheme.colorScheme.surface
                    )
            ) {
                // Every cell is 160dp wide with its padding inside, leaving 144dp for text that is
                // cut to three lines with an ellipsis. For example, four cells make a 640dp row
                // that scrolls on a narrower screen.
                block.cells.forEach { cell ->
                    Text(
                        text = cell,
                        style = if (block.isFirstRow)
                            MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        else MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .width(160.dp)
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    )
                }
            }
        }
    }
}

/**
 * Spans are appended in order. The combined bold-and-italic case is checked first, because
 * otherwise the bold branch would match and the italic style would be lost.
 */
private fun spansToAnnotated(spans: List<DocxParser.Span>) = buildAnnotatedString {
    spans.forEach { s ->
        when {
            s.bold && s.italic -> withStyle(
                SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
            ) { append(s.text) }
            s.bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s.text) }
            s.italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(s.text) }
            else -> append(s.text)
        }
    }
}

/**
 * The message is shown in the error color, with a button below it that calls onOpenExternally so
 * the user can still open the file elsewhere.
 */
@Composable
fun ErrorWithFallback(message: String, modifier: Modifier, onOpenExternally: () -> Unit) {
    Box(modifier = modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge
            )
            // Padding of 8dp on an empty Spacer gives it a 16dp square, which makes a 16dp gap
            // between the message and the button.
            Spacer(Modifier.padding(8.dp))
            FilledTonalButton(onClick = onOpenExternally) { Text("Open with another app") }
        }
    }
}

/**
 * This MIME type is used by both the toolbar action and the error fallback when handing the uri to
 * another app.
 */
private const val DOCX_MIME =
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
