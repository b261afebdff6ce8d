/*
 * Displays a PDF through androidx.pdf's PdfDocument. The view model loads the uri and exposes the
 * current state (loading, error, password needed or loaded) and a list of search matches. Once the
 * document has loaded, all page sizes are fetched at once. Each page in a lazy column then renders
 * its own bitmap at its laid-out size and draws translucent boxes over its matches. The search
 * text, the searched flag and the current match index live in this screen. The match list lives in
 * the view model, and the index into it drives both highlighting and scrolling.
 */
package com.ralmelin.anyreader.ui.viewer.pdf

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.pdf.PdfDocument
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import kotlinx.coroutines.launch

/** Test tag of the mark drawn over a search match on its page. */
internal const val SEARCH_MATCH_TAG = "pdfSearchMatch"

/**
 * PDF reader: the document's pages drawn one under another at the screen's width with a
 * "Page n of N" indicator, in-document search whose matches are marked on their pages, and a
 * password prompt for protected files. The edit action hands the file to the PDF editor.
 */
@Composable
fun PdfReaderScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    viewModel: PdfReaderViewModel = viewModel(),
) {
    // Reloads only when the uri changes, not on recomposition.
    LaunchedEffect(uri) { viewModel.load(uri) }
    // Document state and search matches come from two separate flows, so either one can change
    // without the other.
    val state by viewModel.state.collectAsState()
    val matches by viewModel.searchMatches.collectAsState()
    // Used to run searchAndResetMatch from the keyboard callback, which is not itself a coroutine.
    val scope = rememberCoroutineScope()
    var searchVisible by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Set once a search has run, so an empty result reads "No matches" instead of nothing.
    var searched by remember { mutableStateOf(false) }
    // Kept as a state object rather than a delegated var, so it can be handed to
    // searchAndResetMatch as a holder.
    val currentMatch = remember { mutableIntStateOf(0) }

    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        actions = {
            if (state is PdfReaderState.Loaded) {
                // The search and edit actions appear only when a document has loaded.
                IconButton(onClick = {
                    searchVisible = !searchVisible
                    // Closing the bar drops the marks with it.
                    if (!searchVisible) {
                        viewModel.clearSearch()
                        query = ""
                        searched = false
                    }
                }) { Icon(Icons.Rounded.Search, contentDescription = "Search") }
                // Hands control to the caller's onEdit; nothing here passes the document along.
                IconButton(onClick = onEdit) { Icon(Icons.Rounded.Edit, contentDescription = "Edit") }
            }
        },
    ) { padding ->
        when (val s = state) {
            is PdfReaderState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            is PdfReaderState.Error -> Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), Alignment.Center) {
                Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
            is PdfReaderState.PasswordRequired -> PasswordPrompt(
                wrongAttempt = s.wrongAttempt,
                onSubmit = { viewModel.load(uri, it) },
                modifier = Modifier.fillMaxSize().padding(padding),
            )
            is PdfReaderState.Loaded -> Column(Modifier.fillMaxSize().padding(padding)) {
                if (searchVisible) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Typing clears searched, so "No matches" disappears until the next search
                        // is submitted.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it; searched = false },
                            placeholder = { Text("Search in document") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                scope.launch {
                                    searchAndResetMatch(viewModel, query, currentMatch)
                                    // searched is set only after the search returns; a blank query
                                    // leaves it false, so no result label is shown.
                                    searched = query.isNotBlank()
                                }
                            }),
                            modifier = Modifier.weight(1f),
                        )
                        // Read on every recomposition from the view model's list, so the counter
                        // follows new results.
                        val count = matches.size
                        if (count > 0) {
                            // Shown 1-based, so the first of five matches reads "1 of 5".
                            Text(
                                "${currentMatch.intValue + 1} of $count",
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 6.dp),
                            )
                        } else if (searched) {
                            Text(
                                "No matches",
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 6.dp),
                            )
                        }
                        // Adding count before the modulo keeps the result non-negative: with five
                        // matches, going back from index 0 gives (0 - 1 + 5) % 5 = 4. Both buttons
                        // are disabled when count is 0, so the modulo never runs with a zero
                        // divisor.
                        IconButton(
                            onClick = { currentMatch.intValue = (currentMatch.intValue - 1 + count) % count },
                            enabled = count > 0,
                        ) { Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Previous match") }
                        // Wraps forward, so with five matches (4 + 1) % 5 = 0.
                        IconButton(
                            onClick = { currentMatch.intValue = (currentMatch.intValue + 1) % count },
                            enabled = count > 0,
                        ) { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Next match") }
                    }
                }
                // Pages receive the whole match list and the index, and each page picks out its
                // own matches.
                PdfPages(s.document, matches, currentMatch.intValue)
            }
        }
    }
}

/** The pages in a scrolling column; scrolls to the [current] match whenever it changes. */
@Composable
private fun PdfPages(document: PdfDocument, matches: List<SearchMatch>, current: Int) {
    // One list state is shared by the scroll-to-match effect and the page indicator.
    val listState = rememberLazyListState()
    // Page sizes (in points) are read first, so every page holds its place before it is drawn.
    val pages by produceState<List<PdfDocument.PageInfo>?>(null, document) {
        // Re-runs only when a different document arrives; the value stays null until every page's
        // info is back.
        value = document.getPageInfos(0 until document.pageCount)
    }
    // The 48 dp gap left above a match when scrolling to it, in pixels.
    val marginPx = with(LocalDensity.current) { 48.dp.roundToPx() }
    val infos = pages
    // Until the sizes arrive, a spinner is shown and the function returns early, so neither the
    // scroll effect nor the list is composed.
    if (infos == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Restarts, cancelling any running scroll animation, whenever the match list or the current
    // index changes.
    LaunchedEffect(matches, current) {
        // An empty list or an out-of-range index leaves the scroll position unchanged.
        val match = matches.getOrNull(current) ?: return@LaunchedEffect
        // Pages fill the viewport's width, so viewport pixels per page point is viewport width
        // over page width. At 1080 px and a 612-point page that is about 1.765. A match 100 points
        // down lands about 176 px into the page, less the margin, clamped at 0.
        val pixelsPerPoint = listState.layoutInfo.viewportSize.width / infos[match.pageNum].width.toFloat()
        // The match lands a little below the top edge.
        listState.animateScrollToItem(match.pageNum, ((match.top * pixelsPerPoint).toInt() - marginPx).coerceAtLeast(0))
    }
    // derivedStateOf makes the indicator recompose only when the first visible index changes, not
    // on every scrolled pixel.
    val firstVisible by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each page gets only the matches whose pageNum equals its index, plus the current
            // match so it can tell which mark to emphasise.
            items(infos.size) { index ->
                PdfPage(document, infos[index], matches.filter { it.pageNum == index }, matches.getOrNull(current))
            }
        }
        // Counts from the first item even partly in view, shown 1-based.
        Text(
            "Page ${firstVisible + 1} of ${infos.size}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.inverseOnSurface,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
                .background(MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.8f), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}

/** One page, drawn at the column's width, with its search matches marked over it. */
@Composable
private fun PdfPage(document: PdfDocument, info: PdfDocument.PageInfo, marks: List<SearchMatch>, current: SearchMatch?) {
    // The aspect ratio sets the height from the width. A 612 × 792 point page at 1080 px wide is
    // about 1398 px tall, so pages hold their place before their bitmaps exist.
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(info.width / info.height.toFloat()).background(Color.White)
    ) {
        // The bitmap is requested at exactly the laid-out pixel size, so it is drawn without
        // scaling.
        val widthPx = constraints.maxWidth
        val heightPx = constraints.maxHeight
        // Re-renders when the page or its laid-out size changes. Until then the value is null and
        // the white background shows through.
        val bitmap by produceState<Bitmap?>(null, document, info.pageNum, widthPx, heightPx) {
            // use closes the bitmap source once the bitmap has been taken from it.
            value = document.getPageBitmapSource(info.pageNum).use {
                it.getBitmap(android.util.Size(widthPx, heightPx))
            }
        }
        bitmap?.let {
            Image(it.asImageBitmap(), contentDescription = "Page ${info.pageNum + 1}", modifier = Modifier.fillMaxSize())
        }
        // Match bounds are in page points.
        val perPoint = maxWidth / info.width
        for (m in marks) {
            // The match equal to current is drawn in the primary colour and every other match in
            // yellow, both at 40% opacity.
            val color = if (m == current) MaterialTheme.colorScheme.primary else Color(0xFFFFD600)
            // Each mark is offset and sized by the same factor, so it covers the match's rectangle
            // at any page width.
            Box(
                Modifier
                    .offset(x = perPoint * m.left, y = perPoint * m.top)
                    .size(width = perPoint * (m.right - m.left), height = perPoint * (m.bottom - m.top))
                    .background(color.copy(alpha = 0.4f))
                    .testTag(SEARCH_MATCH_TAG)
            )
        }
    }
}

/** Asks for the password of a protected PDF; [wrongAttempt] flags a rejected one. */
@Composable
private fun PasswordPrompt(wrongAttempt: Boolean, onSubmit: (String) -> Unit, modifier: Modifier) {
    // The typed password lives only in this prompt; it is passed up only through onSubmit.
    var password by remember { mutableStateOf("") }
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The lock icon is decorative, so it has no content description and accessibility services
        // skip it.
        Icon(Icons.Rounded.Lock, contentDescription = null)
        Text("This PDF is password protected", style = MaterialTheme.typography.titleMedium)
        // wrongAttempt turns the field red and adds the "Wrong password" line beneath it.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            isError = wrongAttempt,
            supportingText = if (wrongAttempt) { { Text("Wrong password") } } else null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSubmit(password) }),
        )
        // The Open button stays disabled until at least one character has been typed.
        Button(onClick = { onSubmit(password) }, enabled = password.isNotEmpty()) { Text("Open") }
    }
}
