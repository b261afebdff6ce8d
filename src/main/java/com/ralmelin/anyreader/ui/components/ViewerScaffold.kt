package com.ralmelin.anyreader.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * The frame every viewer shares: a top bar with [title], a back button and the viewer's
 * [actions], a snackbar host when [snackbarHostState] is given, and the [content] body, which gets
 * the scaffold's inner padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState? = null,
    actions: @Composable () -> Unit = ViewerScaffoldSlots.noActions,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ViewerScaffoldSlots.backIcon)
                },
                actions = { actions() },
            )
        },
        // Without a host state there is nothing to show, so the slot stays empty.
        snackbarHost = if (snackbarHostState != null) {
            { SnackbarHost(snackbarHostState) }
        } else {
            ViewerScaffoldSlots.noSnackbarHost
        },
        content = content,
    )
}
