/*
 * Shows a database file as a row of table tabs above a scrollable grid of the selected table's
 * rows. The screen asks the view model to load the uri and renders its Loading, Error or Loaded
 * state. Picking a tab calls selectTable, and DataGrid calls loadMoreRows as the user nears the
 * last loaded row. Tapping a cell stores its column and value in local state, which opens a dialog
 * showing the full value, with null shown as "NULL".
 */
package com.ralmelin.anyreader.ui.viewer.db

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.ui.components.ViewerScaffold

/** Fixed-width cells keep the row/header alignment identical across rows. */
private val CELL_WIDTH = 140.dp

/**
 * The view model defaults to viewModel(), so it is scoped to the current ViewModelStoreOwner and
 * outlives recompositions of this screen.
 */
@Composable
fun DbViewerScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    viewModel: DbViewerViewModel = viewModel(),
) {
    // Keyed on uri, so load runs on first composition and again only when the uri changes, not on
    // every recomposition.
    LaunchedEffect(uri) { viewModel.load(uri) }
    val state by viewModel.state.collectAsState()

    // Holds the tapped cell's column name and value; the outer null means no dialog, while a null
    // value inside the pair stands for a SQL NULL cell.
    var cellDialog by remember { mutableStateOf<Pair<String, String?>?>(null) }

    ViewerScaffold(title = displayName, onBack = onBack) { padding ->
        when (val s = state) {
            is DbViewerState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            is DbViewerState.Error -> Box(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                Alignment.Center
            ) {
                Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
            is DbViewerState.Loaded -> Column(Modifier.fillMaxSize().padding(padding)) {
                if (s.tables.isEmpty()) {
                    Box(Modifier.fillMaxSize(), Alignment.Center) { Text("This database contains no tables") }
                } else {
                    // indexOf gives -1 when no table is selected or its name is not in the list,
                    // and coerceAtLeast turns that into 0. For example, a null selectedTable
                    // highlights the first tab.
                    val selectedIndex = s.tables.indexOf(s.selectedTable?.name).coerceAtLeast(0)
                    SecondaryScrollableTabRow(selectedTabIndex = selectedIndex, edgePadding = 8.dp) {
                        s.tables.forEachIndexed { i, name ->
                            Tab(
                                selected = i == selectedIndex,
                                onClick = { viewModel.selectTable(name) },
                                text = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            )
                        }
                    }

                    // The bar sits above the row-count line and grid, so whatever table is
                    // currently selected stays on screen while loadingTable is set.
                    if (s.loadingTable) LinearProgressIndicator(Modifier.fillMaxWidth())

                    s.selectedTable?.let { table ->
                        Text(
                            "${table.totalRows} rows • ${table.columns.size} columns",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                        )
                        // remember(viewModel) hands DataGrid the same function object on each
                        // recomposition instead of a fresh bound reference, until the view model
                        // changes.
                        DataGrid(
                            table = table,
                            onLoadMore = remember(viewModel) { viewModel::loadMoreRows },
                            onCellClick = remember { { col, v -> cellDialog = col to v } }
                        )
                    }
                }
            }
        }
    }

    // The dialog is placed outside the scaffold content, so it can show over any state; both
    // outside dismissal and the Close button clear cellDialog.
    cellDialog?.let { (col, value) ->
        AlertDialog(
            onDismissRequest = { cellDialog = null },
            confirmButton = { TextButton(onClick = { cellDialog = null }) { dialogDismissLabel() } },
            title = { Text(col, style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    value ?: "NULL",
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
                )
            }
        )
    }
}

/** The cell dialog's close button label. */
@Composable
private fun dialogDismissLabel() = Text("Close")

/**
 * Draws a header row and a lazy list of fixed-width cells that share one horizontal scroll, and
 * asks for more rows near the end of the list.
 */
@Composable
private fun DataGrid(
    table: TableData,
    onLoadMore: () -> Unit,
    onCellClick: (String, String?) -> Unit
) {
    val hScroll = rememberScrollState()
    val listState = rememberLazyListState()

    // Keyed on table, so a new TableData rebuilds the check with its row count and hasMore.
    // derivedStateOf only notifies readers when the boolean flips, not on every scroll frame.
    val nearEnd by remember(table) {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // With 100 rows loaded, this turns true once row index 80 is visible. With fewer than
            // 20 rows it is true whenever hasMore is true, even before anything is laid out,
            // because last then defaults to 0.
            table.hasMore && last >= table.rows.size - 20
        }
    }
    // The effect restarts only when nearEnd changes value. If it stays true after new rows arrive,
    // no further call is made until it turns false and then true again.
    LaunchedEffect(nearEnd) { if (nearEnd) onLoadMore() }

    // Header and rows sit in one horizontally scrolled Column, so they move together. The header
    // is outside the LazyColumn and stays put while the rows scroll vertically.
    Column(Modifier.horizontalScroll(hScroll)) {
        // Sticky header
        Row(Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
            table.columns.forEach { column ->
                Text(
                    text = column,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .width(CELL_WIDTH)
                        .padding(horizontal = 8.dp, vertical = 10.dp)
                )
            }
        }
        HorizontalDivider()

        LazyColumn(state = listState) {
            itemsIndexed(table.rows) { rowIndex, row ->
                Row {
                    // The click looks up the column name by the cell's position, so each row must
                    // have no more cells than table.columns has entries.
                    row.forEachIndexed { columnIndex, cell ->
                        Text(
                            text = cell ?: "NULL",
                            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                            color = if (cell == null) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier
                                .width(CELL_WIDTH)
                                .clickable { onCellClick(table.columns[columnIndex], cell) }
                                .padding(horizontal = 8.dp, vertical = 8.dp)
                        )
                    }
                }
                // Draws dividers only between rows, with none after the last row.
                if (rowIndex != table.rows.lastIndex) HorizontalDivider()
            }
        }
    }
}
