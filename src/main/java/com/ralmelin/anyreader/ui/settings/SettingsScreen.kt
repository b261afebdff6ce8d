/*
 * Renders the settings page from three state flows on SettingsViewModel and sends every change
 * back to it. The settings, recent-file count and cache size are collected as Compose state, so
 * each new value recomposes the rows that read it, and the screen keeps no copy of its own. Theme
 * rows and the dynamic-colour switch write straight to the view model. The two clear buttons call
 * the view model first and then launch a confirmation snackbar in the screen's coroutine scope.
 */
package com.ralmelin.anyreader.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.anyreader.data.ThemeMode
import kotlinx.coroutines.launch

/** Labels in the order the theme choices are listed. */
private val themeLabels = listOf(
    ThemeMode.SYSTEM to "System default",
    ThemeMode.LIGHT to "Light",
    ThemeMode.DARK to "Dark",
)

/**
 * Theme and dynamic colour, the Recents list and the cache. Each "clear" confirms with a
 * snackbar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    // Used only to format the cache size for the device's locale.
    val context = LocalContext.current
    // collectAsState subscribes while the screen is composed, and reading through 'by' makes each
    // row recompose when its flow emits a new value.
    val settings by viewModel.settings.collectAsState()
    val recentsCount by viewModel.recentsCount.collectAsState()
    val cacheSizeBytes by viewModel.cacheSizeBytes.collectAsState()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composition, so a pending snackbar is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Keyed on viewModel, so a new handler is built only if a different view model is passed in;
    // it serves as the switch's onCheckedChange.
    val setDynamicColor = remember(viewModel) { DynamicColorSetter(viewModel) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SectionTitle("Theme")
            // One row per entry, in the order of themeLabels; the row whose mode equals the stored
            // themeMode is the selected one.
            themeLabels.forEach { (mode, label) ->
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(selected = settings.themeMode == mode, onClick = { viewModel.setThemeMode(mode) })
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the row's selectable modifier takes the click, which
                    // makes the whole row one touch target instead of two.
                    RadioButton(selected = settings.themeMode == mode, onClick = null)
                    Text(label, Modifier.padding(start = 16.dp))
                }
            }
            ListItem(
                headlineContent = { Text("Dynamic colour") },
                supportingContent = { Text("Use colours from the wallpaper where the device offers them") },
                trailingContent = { Switch(checked = settings.dynamicColor, onCheckedChange = setDynamicColor) },
            )
            SectionTitle("Storage")
            ListItem(
                headlineContent = { Text("Recent files") },
                supportingContent = { Text("$recentsCount in the list") },
                trailingContent = {
                    TextButton(onClick = {
                        viewModel.clearRecents()
                        scope.launch { showRecentFilesClearedSnackbar(snackbarHostState) }
                    }) { Text("Clear recents") }
                },
            )
            // formatShortFileSize turns the byte count into a short localized size, for example
            // 2500000 bytes into about 2.5 MB. The snackbar is launched right after clearCache is
            // called and does not wait for cacheSizeBytes; the size text changes only when that
            // flow emits.
            ListItem(
                headlineContent = { Text("Cache") },
                supportingContent = { Text(Formatter.formatShortFileSize(context, cacheSizeBytes)) },
                trailingContent = {
                    TextButton(onClick = {
                        viewModel.clearCache()
                        scope.launch { showCacheClearedSnackbar(snackbarHostState) }
                    }) { Text("Clear cache") }
                },
            )
        }
    }
}

/**
 * Section heading in the primary colour; its 16 dp start padding lines it up with the theme rows
 * below.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    )
}
