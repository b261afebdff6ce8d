/*
 * Shows a fixed recent-files-cleared message, suspending the caller until the snackbar is
 * dismissed.
 */
package com.ralmelin.anyreader.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showRecentFilesClearedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Recent files cleared")
}
