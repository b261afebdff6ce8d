/*
 * Builds the start screen: chips and a button launch the system document picker, and a picked uri
 * goes straight to onOpenFilePicked, while two dialogs collect the settings for a new text file or
 * a new PDF. A new text file goes through a save picker whose MIME type is set on a shared
 * contract instance just before launch, and the uri it returns goes to onCreateFileSavePicked. A
 * new PDF launches nothing here; its title, page size in points and template constant name go
 * directly to onCreatePdfSavePicked. The Recents list comes from HomeViewModel's recents flow and
 * is narrowed by a filter kept only in screen state; each row can be opened or removed through the
 * view model.
 */
package com.ralmelin.anyreader.ui.home

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.ads.AdBanner
import com.ralmelin.anyreader.data.FileKind
import com.ralmelin.anyreader.data.RecentFile
import com.ralmelin.anyreader.ui.components.FileTypeBadge
import com.ralmelin.anyreader.ui.maker.MakerTemplate

/** File kinds offered as one-tap pickers; the picker shows only files of these MIME types. */
private val quickActions = listOf(
    QuickAction("PDF", FileKind.PDF, arrayOf("application/pdf")),
    QuickAction("Word", FileKind.DOCX, arrayOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document")),
    QuickAction("Excel", FileKind.XLSX, arrayOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")),
    QuickAction("PowerPoint", FileKind.PPTX, arrayOf("application/vnd.openxmlformats-officedocument.presentationml.presentation")),
    QuickAction("Text", FileKind.TEXT, arrayOf("text/*")),
    QuickAction("CSV", FileKind.CSV, arrayOf("text/csv", "text/comma-separated-values", "text/tab-separated-values")),
    QuickAction("JSON", FileKind.JSON, arrayOf("application/json", "text/json")),
    QuickAction("Database", FileKind.SQLITE, arrayOf("application/vnd.sqlite3", "application/x-sqlite3", "application/octet-stream")),
)

/** Kinds a new file can be created as; the first MIME type is the one the save picker gets. */
private val newFileTypes = listOf(
    QuickAction("Text", FileKind.TEXT, arrayOf("text/plain")),
    QuickAction("Markdown", FileKind.MARKDOWN, arrayOf("text/markdown")),
    QuickAction("JSON", FileKind.JSON, arrayOf("application/json")),
)

/**
 * Maps a kind to the extension appended to the typed name. Only MARKDOWN and JSON have their own
 * extension, so TEXT and every other kind get "txt". For example, the name "notes" with the
 * Markdown type becomes "notes.md".
 */
private fun extensionFor(kind: FileKind): String = when (kind) {
    FileKind.MARKDOWN -> "md"
    FileKind.JSON -> "json"
    else -> "txt"
}

/** Page sizes in points, 72 per inch, portrait. */
private val pageSizes = listOf(
    PageSizeOption("A4", 595f, 842f),
    PageSizeOption("A5", 420f, 595f),
    PageSizeOption("Letter", 612f, 792f),
    PageSizeOption("Legal", 612f, 1008f),
)

/** One option per [MakerTemplate]; the id is the constant name the maker route carries. */
private val templates = MakerTemplate.entries.map { template ->
    TemplateOption(
        id = template.name,
        label = template.label,
        description = when (template) {
            // This when is an expression with no else branch, so it must name every MakerTemplate
            // constant, and a new constant won't compile until it gets a description here.
            MakerTemplate.BLANK -> "An empty page"
            MakerTemplate.IDENTITY -> "A name and contact header"
        },
    )
}

/**
 * Start screen: open a file by kind or any file, create a text file or a PDF, and the Recents
 * list with its filters. The banner ad sits at the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    onOpenFilePicked: (Uri) -> Unit,
    onOpenRecent: (RecentFile) -> Unit,
    onCreateFileSavePicked: (Uri) -> Unit,
    onCreatePdfSavePicked: (title: String, pageWidthPts: Float, pageHeightPts: Float, templateId: String) -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    // The screen recomposes whenever the view model publishes a new recents list.
    val recents by viewModel.recents.collectAsState()
    // The filter and the dialog flags use plain remember, so they live only as long as this
    // composition and are not saved across configuration changes or process death.
    var filter by remember { mutableStateOf(RecentsFilter.ALL) }
    var newFileDialog by remember { mutableStateOf(false) }
    var newPdfDialog by remember { mutableStateOf(false) }

    // A cancelled picker returns null and nothing opens.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onOpenFilePicked(uri)
    }
    // One contract instance, so the MIME type set before launch is the one the intent carries.
    val createContract = remember { CreateDocumentDynamicMime() }
    // The launch input is the suggested file name. The result is the uri the user chose, or null
    // on cancel, which does nothing.
    val createLauncher = rememberLauncherForActivityResult(createContract) { uri ->
        if (uri != null) onCreateFileSavePicked(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AnyReader") },
                actions = {
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Rounded.Settings, contentDescription = "Settings") }
                },
            )
        },
        bottomBar = { AdBanner() },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Everything above the recents rows is a single lazy item, so the whole header scrolls
            // away with the list as one block.
            item {
                SectionTitle("Open")
                FlowRow(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip passes its own MIME array to OpenDocument, so the picker shows
                    // only matching files. Because Database includes application/octet-stream,
                    // generic binary files also appear for that chip.
                    quickActions.forEach { action ->
                        AssistChip(
                            onClick = { openLauncher.launch(action.mimes) },
                            label = { Text(action.label) },
                            leadingIcon = { FileTypeBadge(action.kind, size = 20.dp) },
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilledTonalButton(onClick = { openLauncher.launch(arrayOf("*/*")) }) {
                        Icon(Icons.Rounded.FolderOpen, contentDescription = null)
                        Text("Open any file", Modifier.padding(start = 8.dp))
                    }
                }
                SectionTitle("Create")
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // These buttons only raise the dialog flags; the dialogs themselves are
                    // composed after the Scaffold, at the end of this function.
                    FilledTonalButton(onClick = { newFileDialog = true }) {
                        Icon(Icons.Rounded.Add, contentDescription = null)
                        Text("New file", Modifier.padding(start = 8.dp))
                    }
                    FilledTonalButton(onClick = { newPdfDialog = true }) {
                        Icon(Icons.Rounded.PictureAsPdf, contentDescription = null)
                        Text("New PDF", Modifier.padding(start = 8.dp))
                    }
                }
                SectionTitle("Recent files")
                FlowRow(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // There is one chip per RecentsFilter constant. Tapping a chip sets the local
                    // filter, which re-runs the filtering of the list below.
                    RecentsFilter.entries.forEach { f ->
                        FilterChip(selected = f == filter, onClick = { filter = f }, label = { Text(f.label) })
                    }
                }
            }
            // The list is filtered again whenever this content recomposes. An empty result,
            // whether there are no recents at all or the filter matches none of them, shows a
            // single placeholder row instead of the list.
            val shown = recents.filter { filter.matches(it.kind) }
            if (shown.isEmpty()) {
                item {
                    Text(
                        "No recent files",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // Rows are keyed by uri so Compose keeps each row's state when entries are removed or
            // reordered. LazyColumn requires keys to be unique, so the recents list must not hold
            // the same uri twice.
            items(shown, key = { it.uri }) { recent ->
                ListItem(
                    headlineContent = { Text(recent.displayName, maxLines = 1) },
                    supportingContent = { Text(recent.kind.label) },
                    leadingContent = { FileTypeBadge(recent.kind) },
                    trailingContent = {
                        IconButton(onClick = { viewModel.removeRecent(recent.uri) }) {
                            // The description names the file so that each row's remove button is
                            // distinct to screen readers. Removing calls the view model, and the
                            // row disappears when the recents flow emits the shorter list.
                            Icon(Icons.Rounded.Close, contentDescription = "Remove ${recent.displayName}")
                        }
                    },
                    modifier = Modifier.clickable { onOpenRecent(recent) },
                )
            }
        }
    }

    // On create, the dialog is closed first. The MIME type is then set on the shared contract
    // before launch, so the save intent carries the first MIME type of the chosen kind. For
    // Markdown named "notes", that is "text/markdown" with the suggested name "notes.md".
    if (newFileDialog) {
        NewFileDialog(
            onDismiss = { newFileDialog = false },
            onCreate = { name, type ->
                newFileDialog = false
                createContract.mimeType = type.mimes.first()
                createLauncher.launch("$name.${extensionFor(type.kind)}")
            },
        )
    }
    // Unlike a new file, no picker is launched here. The choice goes out as the page width and
    // height in points and the template's constant name; for example, A4 with the BLANK template
    // gives 595f, 842f, "BLANK".
    if (newPdfDialog) {
        NewPdfDialog(
            onDismiss = { newPdfDialog = false },
            onCreate = { title, size, template ->
                newPdfDialog = false
                onCreatePdfSavePicked(title, size.widthPt, size.heightPt, template.id)
            },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The padding puts 16 dp above and 8 dp below, so each title sits closer to the content it
    // heads than to the section above.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    )
}

/** A radio row; the whole row is the touch target. */
@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit, description: String? = null) {
    // selectable on the Row makes the whole row a single touch target and reports its selected
    // state to accessibility services.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null leaves the click to the row, so the button only shows the state and takes
        // no touch of its own.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(8.dp))
        Column {
            Text(label)
            // The description line is optional: the new-file types pass none, while the PDF
            // templates pass theirs.
            if (description != null) {
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Asks for a name and a kind; the extension follows the kind. */
@Composable
private fun NewFileDialog(onDismiss: () -> Unit, onCreate: (String, QuickAction) -> Unit) {
    // The dialog's state is created when the dialog enters composition, so each opening starts at
    // "Untitled" with the first type, Text. On Create, a blank or whitespace-only name becomes
    // "Untitled", so the save picker never gets a name that is only an extension.
    var name by remember { mutableStateOf("Untitled") }
    var type by remember { mutableStateOf(newFileTypes.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New file") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("File name") }, singleLine = true)
                // The choice rows are built from newFileTypes, so adding an entry there adds both
                // a row here and the MIME type the save picker receives.
                newFileTypes.forEach { t -> Choice(t.label, t == type, { type = t }) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.ifBlank { "Untitled" }, type) }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks for the title, page size and template of a new PDF. */
@Composable
private fun NewPdfDialog(onDismiss: () -> Unit, onCreate: (String, PageSizeOption, TemplateOption) -> Unit) {
    // Each opening starts from "Untitled", A4 and the first entry of templates, because these are
    // the first entries of their lists; templates follows MakerTemplate's declaration order.
    var title by remember { mutableStateOf("Untitled") }
    var size by remember { mutableStateOf(pageSizes.first()) }
    var template by remember { mutableStateOf(templates.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New PDF") },
        text = {
            // Scrolls on short screens, where the options outgrow the dialog.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Title") }, singleLine = true)
                Text("Page size", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
                // A size row shows only its label; the width and height in points travel with the
                // option and reach onCreate.
                pageSizes.forEach { s -> Choice(s.label, s == size, { size = s }) }
                Text("Template", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
                // Templates are the only choices here that pass a description line.
                templates.forEach { t -> Choice(t.label, t == template, { template = t }, t.description) }
            }
        },
        confirmButton = { TextButton(onClick = { onCreate(title, size, template) }) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
