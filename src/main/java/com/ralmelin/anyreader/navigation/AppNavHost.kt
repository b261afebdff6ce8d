package com.ralmelin.anyreader.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.ralmelin.anyreader.ads.AdsManager
import com.ralmelin.anyreader.data.FileKind
import com.ralmelin.anyreader.data.FileOpener
import com.ralmelin.anyreader.ui.editor.PdfEditorScreen
import com.ralmelin.anyreader.ui.home.HomeScreen
import com.ralmelin.anyreader.ui.maker.PdfMakerScreen
import com.ralmelin.anyreader.ui.settings.SettingsScreen
import com.ralmelin.anyreader.ui.viewer.UnknownFileScreen
import com.ralmelin.anyreader.ui.viewer.csv.CsvViewerScreen
import com.ralmelin.anyreader.ui.viewer.db.DbViewerScreen
import com.ralmelin.anyreader.ui.viewer.json.JsonViewerScreen
import com.ralmelin.anyreader.ui.viewer.markdown.MarkdownViewerScreen
import com.ralmelin.anyreader.ui.viewer.office.DocxViewerScreen
import com.ralmelin.anyreader.ui.viewer.office.PptxViewerScreen
import com.ralmelin.anyreader.ui.viewer.office.XlsxViewerScreen
import com.ralmelin.anyreader.ui.viewer.pdf.PdfReaderScreen
import com.ralmelin.anyreader.ui.viewer.text.TextViewerScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Top-level navigation. It also opens files delivered by an ACTION_VIEW or
 * ACTION_SEND intent by pushing the pending intent's file straight into the
 * viewer.
 */
@Composable
fun AppNavHost(
    viewIntents: StateFlow<Intent?>,
    onViewIntentConsumed: () -> Unit,
) {
    val navController = rememberNavController()
    val context = LocalContext.current

    val pendingIntent by viewIntents.collectAsState()

    // Keyed on the pending intent, so each new intent opens once. It is marked consumed even when
    // no URI was found, so an unsupported action is dropped rather than kept pending.
    LaunchedEffect(pendingIntent) {
        val intent = pendingIntent ?: return@LaunchedEffect
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // ACTION_SEND carries the file in EXTRA_STREAM, not in the intent data.
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        }
        if (uri != null) {
            // Files handed over by another app are not persisted; only files picked inside the app
            // pass persist = true.
            openAndNavigate(context, navController, uri, intent.type, persist = false)
        }
        onViewIntentConsumed()
    }

    val scope = rememberCoroutineScope()

    NavHost(navController = navController, startDestination = HomeRoute) {
        composable<HomeRoute> {
            HomeScreen(
                onOpenFilePicked = { uri ->
                    scope.launch {
                        openAndNavigate(context, navController, uri, null, persist = true)
                    }
                },
                onOpenRecent = { recent ->
                    navController.navigate(
                        ViewerRoute(
                            uri = recent.uri,
                            displayName = recent.displayName,
                            kind = recent.kind.name,
                        )
                    )
                    (context as? Activity)?.let { AdsManager.onUserAction(it) }
                },
                onCreateFileSavePicked = { uri ->
                    scope.launch {
                        openNewTextFile(context, navController, uri)
                    }
                },
                onCreatePdfSavePicked = { title, pageWidth, pageHeight, template ->
                    navController.navigate(
                        PdfMakerRoute(
                            title = title,
                            pageWidthPts = pageWidth,
                            pageHeightPts = pageHeight,
                            templateId = template,
                        )
                    )
                },
                onOpenSettings = { navController.navigate(SettingsRoute) },
            )
        }

        composable<SettingsRoute> {
            SettingsScreen(onBack = { navController.popBackStack() })
        }

        composable<PdfMakerRoute> { entry ->
            val route = entry.toRoute<PdfMakerRoute>()
            PdfMakerScreen(
                pageWidthPts = route.pageWidthPts,
                pageHeightPts = route.pageHeightPts,
                title = route.title,
                templateId = route.templateId,
                projectUri = route.projectUri,
                onBack = { navController.popBackStack() },
                onOpenReader = { uri ->
                    scope.launch {
                        // The exported PDF was saved where the user picked, so it is kept as a file
                        // picked in the app.
                        openAndNavigate(context, navController, uri, null, persist = true)
                    }
                },
            )
        }

        composable<ViewerRoute> { entry ->
            val route = entry.toRoute<ViewerRoute>()
            // Routes carry the URI as a string; it is parsed back here.
            val uri = Uri.parse(route.uri)
            // Unrecognised kind names fall back to UNKNOWN instead of crashing.
            val kind = runCatching { FileKind.valueOf(route.kind) }.getOrDefault(FileKind.UNKNOWN)
            ViewerSwitch(
                navController = navController,
                uri = uri,
                displayName = route.displayName,
                kind = kind,
                startInEdit = route.startInEdit,
            )
        }

        composable<PdfEditRoute> { entry ->
            val route = entry.toRoute<PdfEditRoute>()
            PdfEditorScreen(uri = Uri.parse(route.uri), displayName = route.displayName, onBack = { navController.popBackStack() })
        }
    }
}

/**
 * Registers the file, then opens it in the viewer for its detected kind. declaredMime is the MIME
 * type from the incoming intent, or null when the file was picked in the app.
 */
private suspend fun openAndNavigate(
    context: Context,
    navController: NavHostController,
    uri: Uri,
    declaredMime: String?,
    persist: Boolean,
) {
    try {
        // Navigation and the ad hook run only after the open succeeds; any failure skips both
        // and shows a toast, leaving the current screen in place. A cancelled caller (an intent
        // effect replaced by a newer intent) is no failure: it stops without toast or consuming.
        val recent = FileOpener.open(context, uri, declaredMime, persist = persist)
        navController.navigate(
            ViewerRoute(uri = recent.uri, displayName = recent.displayName, kind = recent.kind.name)
        )
        (context as? Activity)?.let { AdsManager.onUserAction(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Couldn't open file: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

// Kinds a newly created file may keep as its initial kind; anything else
// falls back to plain TEXT.
private val textEditableKinds = setOf(
    FileKind.TEXT, FileKind.LOG, FileKind.JSON, FileKind.MARKDOWN, FileKind.CODE, FileKind.UNKNOWN,
)

// Opens a newly created document directly in the text editor.
private suspend fun openNewTextFile(
    context: Context,
    navController: NavHostController,
    uri: Uri,
) {
    // Any failure while registering or navigating is reported as a toast.
    try {
        // Registers the file and reads back its real display name and kind.
        val recent = FileOpener.open(context, uri, declaredMime = null, persist = true)
        // Keep the detected kind only if it is one the editor handles;
        // UNKNOWN and everything else become plain TEXT.
        val initialKind = if (recent.kind in textEditableKinds) {
            // UNKNOWN is in the set but is still mapped to TEXT.
            if (recent.kind == FileKind.UNKNOWN) FileKind.TEXT else recent.kind
        } else {
            FileKind.TEXT
        }
        // Navigate first so the editor opens immediately, already in edit mode. Markdown is
        // edited as TEXT, as its viewer's edit action does; its viewer has no edit mode.
        navController.navigate(
            ViewerRoute(
                uri = recent.uri,
                displayName = recent.displayName,
                kind = if (initialKind == FileKind.MARKDOWN) FileKind.TEXT.name else initialKind.name,
                startInEdit = true,
            )
        )
        // An UNKNOWN file is opened again with the resolved kind forced.
        if (recent.kind == FileKind.UNKNOWN) {
            // Runs only for UNKNOWN files; initialKind is always TEXT in this case.
            FileOpener.open(
                context, uri, declaredMime = null, persist = false, forcedKind = initialKind,
            )
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Couldn't create file: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun ViewerSwitch(
    navController: NavHostController,
    uri: Uri,
    displayName: String,
    kind: FileKind,
    startInEdit: Boolean,
) {
    // Every viewer's Back pops just its own entry.
    val onBack: () -> Unit = { navController.popBackStack() }
    when (kind) {
        FileKind.PDF -> PdfReaderScreen(
            uri = uri,
            displayName = displayName,
            onBack = onBack,
            onEdit = { navController.navigate(PdfEditRoute(uri = uri.toString(), displayName = displayName)) },
        )
        FileKind.SQLITE -> DbViewerScreen(uri, displayName, onBack)
        FileKind.CSV -> CsvViewerScreen(uri, displayName, onBack)
        // The JSON viewer's edit action pushes this same route with startInEdit = true, which
        // lands here in the text editor instead of the viewer.
        FileKind.JSON -> if (startInEdit) {
            TextViewerScreen(uri, displayName, FileKind.JSON, onBack, startInEdit = true)
        } else {
            JsonViewerScreen(
                uri = uri,
                displayName = displayName,
                onBack = onBack,
                onEditSource = {
                    navController.navigate(
                        ViewerRoute(uri = uri.toString(), displayName = displayName, kind = FileKind.JSON.name, startInEdit = true)
                    )
                },
            )
        }
        FileKind.TEXT, FileKind.LOG, FileKind.CODE ->
            TextViewerScreen(uri, displayName, kind, onBack, startInEdit = startInEdit)
        // Editing reuses the text editor by pushing the same file with kind TEXT.
        FileKind.MARKDOWN -> MarkdownViewerScreen(
            uri = uri,
            displayName = displayName,
            onBack = onBack,
            onEditSource = {
                navController.navigate(
                    ViewerRoute(uri = uri.toString(), displayName = displayName, kind = FileKind.TEXT.name, startInEdit = true)
                )
            },
        )
        FileKind.DOCX -> DocxViewerScreen(uri, displayName, onBack)
        FileKind.XLSX -> XlsxViewerScreen(uri, displayName, onBack)
        FileKind.PPTX -> PptxViewerScreen(uri, displayName, onBack)
        // Reopens a saved project in the maker. The title drops only a trailing ".ardoc":
        // "notes.ardoc" gives "notes"; other names are unchanged.
        FileKind.ARDOC -> PdfMakerScreen(
            title = displayName.removeSuffix(".ardoc"),
            projectUri = uri.toString(),
            onBack = onBack,
        )
        // Opening as text pops everything above Home first, so Back from the text viewer returns
        // to Home, not to this screen.
        FileKind.UNKNOWN -> UnknownFileScreen(
            uri = uri,
            displayName = displayName,
            onBack = onBack,
            onOpenAsText = {
                // Replace this screen with a text viewer for the same file.
                navController.navigate(
                    ViewerRoute(uri = uri.toString(), displayName = displayName, kind = FileKind.TEXT.name)
                ) { popUpTo(HomeRoute) }
            },
        )
    }
}
