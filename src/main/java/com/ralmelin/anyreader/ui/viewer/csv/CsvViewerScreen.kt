/*
 * Shows a delimited-text table for a content uri. The view model is told to load the uri, and the
 * screen draws a spinner, an error message or the table, whichever its state flow currently holds.
 * The screen only reads that state; it never changes it. The table is one header row and a lazily
 * built list of rows, all inside a single horizontally scrolling column. Every cell has the same
 * fixed width, so the nth header cell sits directly over the nth cell of each row.
 */
package com.ralmelin.anyreader.ui.viewer.csv

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.data.csv.CsvParser
import com.ralmelin.anyreader.ui.components.ViewerScaffold

/** Fixed-width cells keep the header and the rows aligned. */
private val CELL_WIDTH = 140.dp

/** Shows a CSV or TSV file as a table whose header and rows scroll sideways together. */
@Composable
fun CsvViewerScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    viewModel: CsvViewerViewModel = viewModel(),
) {
    // Loads once per uri, not on every recomposition.
    LaunchedEffect(uri) { viewModel.load(uri) }
    // Recomposes on each new state the view model emits; the first frame uses whatever value the
    // flow holds at that moment.
    val state by viewModel.state.collectAsState()

    // Each branch applies the padding the scaffold passes in, so the content stays inside the area
    // the scaffold leaves free.
    ViewerScaffold(title = displayName, onBack = onBack) { padding ->
        when (val s = state) {
            is CsvViewerState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            is CsvViewerState.Error -> Box(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                Alignment.Center
            ) {
                // The message is shown exactly as the Error state carries it.
                Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
            is CsvViewerState.Loaded -> Box(Modifier.fillMaxSize().padding(padding)) {
                CsvTable(s.table)
            }
        }
    }
}

/**
 * Draws an already parsed table. Its only local state is the remembered horizontal scroll
 * position, which the header and the rows share.
 */
@Composable
private fun CsvTable(table: CsvParser.Table) {
    // One horizontal scroll wraps the header and the list, so columns stay aligned sideways while
    // the header stays put above the rows scrolling vertically.
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        // The tinted background sets the header row apart from the data rows scrolling beneath it.
        Row(Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
            // Each header name gets one CELL_WIDTH cell, so a five-column header is 5 × 140 = 700
            // dp wide and scrolls sideways on a narrower screen.
            table.header.forEach { column ->
                Text(
                    text = column,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(CELL_WIDTH).padding(horizontal = 8.dp, vertical = 10.dp)
                )
            }
        }
        HorizontalDivider()

        // Only the rows scrolled into view are composed, so a long file does not build every row
        // at once.
        LazyColumn {
            // The index is taken only so the last row can skip its trailing divider.
            itemsIndexed(table.rows) { rowIndex, row ->
                Row {
                    // Cells are drawn in the row's own order at the same width as the header
                    // cells; nothing here pads or trims a row to the header's column count.
                    row.forEach { cell ->
                        Text(
                            text = cell,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier.width(CELL_WIDTH).padding(horizontal = 8.dp, vertical = 8.dp)
                        )
                    }
                }
                // Dividers go between rows only.
                if (rowIndex != table.rows.lastIndex) HorizontalDivider()
            }
        }
    }
}
