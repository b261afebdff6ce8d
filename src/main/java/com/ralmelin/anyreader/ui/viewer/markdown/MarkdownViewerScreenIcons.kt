/*
 * Draws the rounded edit icon with the accessibility label "Edit source".
 */
package com.ralmelin.anyreader.ui.viewer.markdown

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun EditSourceIcon() {
    Icon(Icons.Rounded.Edit, contentDescription = "Edit source")
}
