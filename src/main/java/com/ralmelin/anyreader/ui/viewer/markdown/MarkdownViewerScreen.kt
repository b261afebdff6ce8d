/*
 * Renders a Markdown file as a read-only, selectable Compose screen. The file is read off the main
 * thread into an MdState, which shows a spinner, an error message or the parsed blocks.
 * MarkdownBlock draws each block with typography and decoration chosen by its kind. Heading,
 * paragraph, quote and list text goes through inlineAnnotated, which turns MarkdownParser inline
 * nodes into styled spans and URL links. Code blocks are shown verbatim.
 */
package com.ralmelin.anyreader.ui.viewer.markdown

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read-only Markdown viewer. Parses the file at [uri] into blocks via [MarkdownParser]
 * and renders them as Compose. An icon in the top bar invokes [onEditSource].
 *
 * The rendered document is wrapped in a SelectionContainer so it is long-press
 * copyable. Blocks are laid out through [LazyColumn] so only visible blocks are composed.
 */
@Composable
fun MarkdownViewerScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    onEditSource: () -> Unit = {},
) {
    // The context is read here because produceState's suspend block is not composable and cannot
    // read composition locals itself.
    val context = LocalContext.current
    // Starts as Loading and is keyed on uri, so a new uri restarts the load. Leaving composition
    // cancels a load still in progress.
    val state by produceState<MdState>(MdState.Loading, uri) {
        // loadMarkdown does blocking file work, so it runs on the IO dispatcher. Its result
        // becomes the new state once it returns.
        value = withContext(Dispatchers.IO) { loadMarkdown(context, uri) }
    }
    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        actions = {
            IconButton(onClick = onEditSource) {
                // The content description is what accessibility services announce for this
                // icon-only button.
                Icon(
                    Icons.Filled.Edit,
                    contentDescription = "Edit source",
                )
            }
        },
    ) { padding ->
        when (val s = state) {
            is MdState.Loading -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is MdState.Error -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { Text(s.message, color = MaterialTheme.colorScheme.error) }

            is MdState.Loaded -> SelectionContainer {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(
                        horizontal = 20.dp, vertical = 16.dp,
                    ),
                ) {
                    // Items are addressed by index with no keys, so each block is identified by
                    // its position in the list.
                    items(s.blocks.size) { idx ->
                        MarkdownBlock(s.blocks[idx])
                    }
                }
            }
        }
    }
}

/**
 * Maps one parsed block to its composable. Spacing comes from each block's own vertical padding,
 * because the LazyColumn adds no gaps between items.
 */
@Composable
private fun MarkdownBlock(block: MarkdownParser.Block) {
    when (block) {
        is MarkdownParser.Block.Heading -> {
            // Levels 1 to 4 get their own styles. Any other level, such as 5, 6, 0 or a negative
            // value, falls back to titleSmall.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.headlineMedium
                2 -> MaterialTheme.typography.headlineSmall
                3 -> MaterialTheme.typography.titleLarge
                4 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            }
            // The chosen style is copied with a bold weight, so every heading level is bold
            // whatever the theme's base weight is.
            Text(
                text = inlineAnnotated(block.text),
                style = style.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
            )
        }
        is MarkdownParser.Block.Paragraph -> Text(
            text = inlineAnnotated(block.text),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        is MarkdownParser.Block.Code -> {
            // The scroll state is remembered per code block, so its horizontal offset survives
            // recomposition. The horizontal scroll lets long lines run past the screen edge
            // instead of wrapping.
            val scroll = rememberScrollState()
            // Modifier order matters here: the background comes before horizontalScroll, so it
            // stays put while the text scrolls, and the final 12dp padding sits inside the
            // scrolling area.
            Text(
                text = block.text,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontFamily = FontFamily.Monospace,
                ),
                modifier = Modifier.fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        RoundedCornerShape(8.dp),
                    )
                    .horizontalScroll(scroll)
                    .padding(12.dp),
            )
        }
        is MarkdownParser.Block.Quote -> Row(
            modifier = Modifier.padding(vertical = 6.dp).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The bar uses fillMaxHeight, which works only because the Row is sized to
            // IntrinsicSize.Min. That gives the Row a definite height equal to the quote text, so
            // the bar matches it instead of measuring unbounded.
            Box(
                modifier = Modifier.width(4.dp).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)),
            )
            // This gap separates the accent bar from the quote text.
            Spacer(Modifier.width(12.dp))
            Text(
                text = inlineAnnotated(block.text),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
        is MarkdownParser.Block.ListItem -> Row(
            modifier = Modifier.padding(
                start = ((block.indentLevel + 1) * 16).dp,
                top = 2.dp, bottom = 2.dp,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The marker string from the parser is drawn as given, in bold primary colour. The
            // Row's start padding is (indentLevel + 1) * 16dp, so level 0 indents 16dp and level 2
            // indents 48dp.
            Text(
                text = block.marker,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // This gap separates the marker from the item text, which wraps within its own column
            // next to the marker.
            Spacer(Modifier.width(8.dp))
            Text(
                text = inlineAnnotated(block.text),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        is MarkdownParser.Block.Divider -> HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }
}

/**
 * Must be composable because it reads MaterialTheme colours. The text is parsed again by
 * MarkdownParser.parseInline on every call.
 */
@Composable
private fun inlineAnnotated(text: String): AnnotatedString {
    // Both colours are resolved once per call and captured by the span styles built below. Code
    // spans use the same surface colour as fenced code blocks.
    val mono = MaterialTheme.colorScheme.surfaceContainerHigh
    val linkColor = MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        // Nodes are appended in parser order. withStyle and withLink limit each style or link to
        // that node's own text, so nothing leaks into the text that follows.
        for (node in MarkdownParser.parseInline(text)) {
            // Each node kind sets only its own attributes, so for example BoldItalic sets weight
            // and style together in one span rather than nesting two spans.
            when (node) {
                is MarkdownParser.Inline.Text -> append(node.text)
                is MarkdownParser.Inline.Bold ->
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(node.text) }
                is MarkdownParser.Inline.Italic ->
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(node.text) }
                is MarkdownParser.Inline.BoldItalic ->
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)) { append(node.text) }
                is MarkdownParser.Inline.Strike ->
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(node.text) }
                is MarkdownParser.Inline.Code ->
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = mono)) { append(node.text) }
                // Links become URL link annotations, styled in the primary colour and underlined.
                is MarkdownParser.Inline.Link ->
                    withLink(
                        LinkAnnotation.Url(
                            url = node.url,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = linkColor,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                        ),
                    ) { append(node.text) }
            }
        }
    }
}
