/*
 * Shows an XLSX workbook inside the app. A LaunchedEffect copies the uri to a cache file on the IO
 * dispatcher, lists its sheets through XlsxParser, reads the selected one and stores the outcome
 * in an XlsxState that the scaffold body switches on. Loading shows a spinner, Error shows a
 * message with an external-app fallback, and Loaded shows sheet tabs above a grid. Tapping a tab
 * only changes selectedSheet, which restarts the effect and with it the whole copy and parse. Both
 * the top-bar action and the error fallback hand the original uri to another app.
 */
package com.ralmelin.anyreader.ui.viewer.office

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralmelin.anyreader.data.office.OfficeFiles
import com.ralmelin.anyreader.data.office.XlsxParser
import com.ralmelin.anyreader.ui.components.ViewerScaffold
import com.ralmelin.anyreader.util.openWithAnotherApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MIME type sent with the uri whenever the file is handed to another app, from the top-bar action
 * and from the error fallback alike.
 */
private const val XLSX_MIME =
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/**
 * Every cell in SheetGrid gets this width, so columns line up across rows without measuring
 * content. A row of 10 cells is 1200dp wide, wider than most screens, which is why the grid
 * scrolls sideways.
 */
internal val CELL_WIDTH = 120.dp

/**
 * Native XLSX viewer: a row of sheet tabs above a scrollable grid. An
 * oversized sheet is shown truncated with a notice above the grid.
 */
@Composable
fun XlsxViewerScreen(uri: Uri, displayName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // State starts as Loading and is never set back to Loading, so on a tab change the old grid
    // stays visible while the next sheet parses.
    var state by remember { mutableStateOf<XlsxState>(XlsxState.Loading) }
    // This is remembered without a key, so it keeps its value when the uri changes. An index past
    // the new workbook's sheet count yields null data and the "empty" message.
    var selectedSheet by remember { mutableIntStateOf(0) }

    // Re-runs when the uri or the tab changes. Each run copies and parses the workbook again and
    // rebuilds Loaded with the new sheet index and that sheet's data.
    LaunchedEffect(uri, selectedSheet) {
        // Captured before switching to IO so that a failed reload can fall back to the workbook
        // already on screen.
        val previous = state
        state = withContext(Dispatchers.IO) {
            // Any exception from the copy or the parser becomes a failure here. Its message may be
            // null, so Error gets a fixed text then.
            val parsed = runCatching {
                val file = OfficeFiles.copyToCache(context, uri, ".xlsx")
                val sheets = XlsxParser.listSheets(file)
                // getOrNull turns an out-of-range index into null data instead of throwing, and
                // Loaded is still built with the full sheet list.
                val data = sheets.getOrNull(selectedSheet)?.let { XlsxParser.readSheet(file, it.entryPath) }
                XlsxState.Loaded(file, sheets, selectedSheet, data)
            }
            when {
                // A failure keeps an earlier Loaded unchanged, so a failing tab switch leaves the
                // previous sheet shown and its tab highlighted. Only when nothing has loaded yet
                // does the failure become Error.
                parsed.isFailure ->
                    previous as? XlsxState.Loaded
                        ?: XlsxState.Error(parsed.exceptionOrNull()?.message ?: "Couldn't read this workbook")
                // This is checked only after success. A workbook whose sheet list is empty becomes
                // Error rather than a Loaded with no tabs.
                parsed.getOrThrow().sheets.isEmpty() ->
                    XlsxState.Error("No sheets found in workbook.")
                else -> parsed.getOrThrow()
            }
        }
    }

    ViewerScaffold(
        title = displayName,
        onBack = onBack,
        actions = {
            IconButton(onClick = { openWithAnotherApp(context, uri, XLSX_MIME) }) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open with other app")
            }
        },
    ) { padding ->
        when (val current = state) {
            is XlsxState.Loading -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is XlsxState.Error -> ErrorWithFallback(
                message = current.message,
                modifier = Modifier.fillMaxSize().padding(padding),
                onOpenExternally = { openWithAnotherApp(context, uri, XLSX_MIME) },
            )

            is XlsxState.Loaded -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The highlighted tab comes from the loaded state, not from selectedSheet. During
                // a reload, the highlight stays on the sheet whose rows are shown until the new
                // Loaded arrives.
                SecondaryScrollableTabRow(
                    selectedTabIndex = current.selectedSheet,
                    edgePadding = 8.dp,
                ) {
                    // Each tab click only writes selectedSheet; the LaunchedEffect keyed on it
                    // does the reload.
                    current.sheets.forEachIndexed { index, sheet ->
                        Tab(
                            selected = index == current.selectedSheet,
                            onClick = { selectedSheet = index },
                            text = { Text(sheet.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        )
                    }
                }

                val data = current.data
                // Null data from an out-of-range index and a sheet with zero rows get the same
                // message.
                if (data == null || data.rows.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("This sheet is empty")
                    }
                } else {
                    // The figure in the notice is fixed text. It is shown whenever the parser
                    // marks the sheet data as truncated.
                    if (data.truncated) {
                        Text(
                            text = "Large sheet — showing the first 5,000 rows",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.tertiaryContainer)
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    SheetGrid(data)
                }
            }
        }
    }
}

/** The table body: vertical rows, horizontal scroll, fixed-width cells. */
@Composable
private fun SheetGrid(data: XlsxParser.SheetData) {
    val horizontalScroll = rememberScrollState()
    // The horizontal scroll wraps the LazyColumn, so all rows slide sideways together as one
    // block, while the LazyColumn still composes only the visible rows.
    Column(Modifier.horizontalScroll(horizontalScroll)) {
        LazyColumn {
            itemsIndexed(data.rows) { _, row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Rows are not padded to a common length, so a shorter row simply ends
                    // earlier. Empty strings become a space so the cell keeps one line of height
                    // and its border.
                    row.forEach { cell ->
                        Text(
                            text = cell.ifEmpty { " " },
                            modifier = Modifier
                                .width(CELL_WIDTH)
                                .background(MaterialTheme.colorScheme.surface)
                                .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
