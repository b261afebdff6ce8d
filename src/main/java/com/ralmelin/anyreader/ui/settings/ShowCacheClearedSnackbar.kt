/*
 * Shows a fixed cache-cleared snackbar, suspending until it is dismissed.
 */
package com.ralmelin.anyreader.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showCacheClearedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Cache cleared")
}
