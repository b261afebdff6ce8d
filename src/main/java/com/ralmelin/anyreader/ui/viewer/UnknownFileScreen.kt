package com.ralmelin.anyreader.ui.viewer

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmelin.anyreader.ui.components.ViewerScaffold

/**
 * Shown for a file whose kind couldn't be told from its name, type or first bytes. The only way
 * on is to read it as plain text through [onOpenAsText].
 */
@Composable
fun UnknownFileScreen(
    uri: Uri,
    displayName: String,
    onBack: () -> Unit,
    onOpenAsText: () -> Unit,
) {
    // Gives a dead-end screen for an unrecognised file: a centred icon, a short explanation and
    // one button. It only lays out the view inside ViewerScaffold. Going back and opening as text
    // are handed to the caller through onBack and onOpenAsText, and nothing here reads the file.
    // The scaffold padding is applied before the 24 dp margin, so the margin sits inside the bars.
    // spacedBy with CenterVertically spaces the four children 12 dp apart and centres the group
    // vertically.
    ViewerScaffold(title = displayName, onBack = onBack) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null because the heading below already says the same thing, so
            // screen readers don't announce it twice.
            Icon(
                Icons.AutoMirrored.Rounded.HelpOutline,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text("Unknown file type", style = MaterialTheme.typography.titleMedium)
            Text(
                "AnyReader doesn't recognise this file. You can still try to read it as text.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onOpenAsText) { Text("Open as text") }
        }
    }
}
