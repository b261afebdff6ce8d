/*
 * Supplies composable slot lambdas, each drawing one rounded Material icon with a spoken
 * description, for the JSON viewer's copy, edit, expand-all and collapse-all actions.
 */
package com.ralmelin.anyreader.ui.viewer.json

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.UnfoldLess
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Held as values rather than functions, so callers can pass them straight into icon slot
 * parameters.
 */
internal val copyIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ContentCopy, "Copy")
}

internal val editIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Edit, "Edit source")
}

internal val expandAllIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.UnfoldMore, "Expand all")
}

internal val collapseAllIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.UnfoldLess, "Collapse all")
}
