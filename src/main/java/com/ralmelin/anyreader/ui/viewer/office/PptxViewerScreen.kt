/*
 * Shows a presentation as text, one slide per page. A produced state starts as Loading and becomes
 * either the parsed slides or an error message, and the scaffold body switches on it. Loading runs
 * on the IO dispatcher: the content URI is copied to a cache file, parsed by PptxParser, and the
 * copy is deleted whether parsing succeeds or throws. Loaded slides feed a horizontal pager of
 * scrollable, selectable cards. The toolbar button and the error fallback both pass the same URI
 * and MIME type to another app.
 */
package com.ralmelin.anyreader.ui.viewer.office

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmelin.anyreader.data.office.OfficeFiles
import com.ralmelin.anyreader.data.office.PptxParser
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import com.ralmelin.anyreader.util.openWithAnotherApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This MIME type is sent with the URI whenever the file is handed to another app, from both the
 * toolbar action and the error fallback.
 */
private const val PPTX_MIME =
    "application/vnd.openxmlformats-officedocument.presentationml.presentation"

/**
 * PowerPoint viewer (text outline): copies the file to the cache, extracts the slide text
 * on-device and renders one text card per slide in a pager.
 */
@Composable
fun PptxViewerScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The producer is keyed on uri, so a different uri cancels the running load and starts a new
    // one.
    val state by produceState<PptxState>(PptxState.Loading, uri) {
        // Copying and parsing both run off the main thread. The finished state is assigned once,
        // so the UI moves straight from Loading to Loaded or Error.
        value = withContext(Dispatchers.IO) {
            try {
                val file = OfficeFiles.copyToCache(context, uri, ".pptx")
                // The inner try/finally removes the cached copy even if parsing throws. The
                // exception still reaches the outer catch below.
                val slides = try { PptxParser.parse(file) } finally { file.delete() }
                PptxState.Loaded(slides)
            } catch (e: Exception) {
                // An Exception from either copying or parsing becomes an Error state. If the
                // exception has no message, the fixed fallback text is shown.
                PptxState.Error(e.message ?: "Couldn't read this presentation")
            }
        }
    }

    // The scaffold's padding is applied to every branch below, so content never sits under the top
    // bar.
    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        actions = {
            IconButton(onClick = { openWithAnotherApp(context, uri, PPTX_MIME) }) {
                // This description is what screen readers announce for the icon-only button.
                Icon(Icons.Outlined.OpenInNew, contentDescription = "Open with another app")
            }
        },
    ) { padding ->
        when (val s = state) {
            is PptxState.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is PptxState.Error -> ErrorWithFallback(
                message = s.message,
                modifier = Modifier.fillMaxSize().padding(padding),
                onOpenExternally = { openWithAnotherApp(context, uri, PPTX_MIME) },
            )
            is PptxState.Loaded -> {
                // The page count is read through a lambda on s.slides.size, so an empty slide list
                // yields a pager with zero pages.
                val pagerState = rememberPagerState(pageCount = { s.slides.size })
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // currentPage is zero-based, so the third page shows as "Slide 3 of N"; no slides
                    // show as "Slide 0 of 0".
                    Text(
                        text = "Text outline • Slide ${minOf(pagerState.currentPage + 1, s.slides.size)} of ${s.slides.size}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                    // Pages are inset by the content padding and separated by 16dp. Each index is
                    // a position in s.slides.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
                        pageSpacing = 16.dp,
                    ) { index ->
                        val slide = s.slides[index]
                        // Each card fills its page. Text taller than the card scrolls inside it,
                        // and every page remembers its own scroll state.
                        ElevatedCard(modifier = Modifier.fillMaxSize()) {
                            // The selection container lets the user select and copy the slide's
                            // text.
                            SelectionContainer {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .verticalScroll(rememberScrollState())
                                        .padding(24.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // A slide with no extracted paragraphs still gets its own card
                                    // and page, with a muted placeholder in place of text.
                                    if (slide.paragraphs.isEmpty()) {
                                        Text(
                                            "No text on this slide",
                                            color = MaterialTheme.colorScheme.outline,
                                        )
                                    } else {
                                        // The first paragraph is treated as the slide's heading.
                                        // For example, paragraphs ["Agenda", "Intro", "Q&A"] show
                                        // "Agenda" in bold titleLarge and the other two in
                                        // bodyLarge.
                                        slide.paragraphs.forEachIndexed { itemIndex, text ->
                                            Text(
                                                text = text,
                                                style = if (itemIndex == 0) {
                                                    MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                                                } else {
                                                    MaterialTheme.typography.bodyLarge
                                                },
                                            )
                                        }
                                    }
                                    // The trailing spacer adds 8dp plus one 10dp arrangement gap
                                    // below the last text, inside the 24dp padding.
                                    Spacer(Modifier.height(8.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
