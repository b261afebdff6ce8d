/*
 * Small composables that each emit one fixed English Text or rounded Material icon, so that every
 * button, search bar and dialog of the text viewer uses the same wording. None takes parameters or
 * a modifier. Changing a string here changes it everywhere the composable is placed.
 */
package com.ralmelin.anyreader.ui.viewer.text

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed icons and labels of the text viewer. An icon's text is the content description that
// screen readers announce for its icon-only button.

@Composable
internal fun SaveLabel() = Text("Save")

@Composable
internal fun SaveAsLabel() = Text("Save as")

/**
 * No tint or modifier is passed, so each Icon takes the surrounding content colour and Material's
 * default icon size, and the caller's button decides both.
 */
@Composable
internal fun EditIcon() = Icon(Icons.Rounded.Edit, contentDescription = "Edit")

@Composable
internal fun CopyIcon() = Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy")

@Composable
internal fun SearchIcon() = Icon(Icons.Rounded.Search, contentDescription = "Search")

@Composable
internal fun ShareIcon() = Icon(Icons.Rounded.Share, contentDescription = "Share")

@Composable
internal fun MoreIcon() = Icon(Icons.Rounded.MoreVert, contentDescription = "More options")

@Composable
internal fun SearchPlaceholder() = Text("Search in file")

@Composable
internal fun ClearIcon() = Icon(Icons.Rounded.Clear, contentDescription = "Clear search")

/**
 * The up arrow steps to the previous match and the down arrow to the next, which follows the
 * file's top-to-bottom order of matches.
 */
@Composable
internal fun PreviousMatchIcon() = Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Previous match")

@Composable
internal fun NextMatchIcon() = Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Next match")

/**
 * These are the title, body and two button labels of the prompt about unsaved edits. The body
 * tells the user that the stored file is not changed, so the discard action must only drop edits
 * held in memory.
 */
@Composable
internal fun DiscardEditsTitle() = Text("Discard changes?")

@Composable
internal fun DiscardEditsBody() = Text("Your unsaved edits will be lost. The file itself stays as it was.")

/**
 * Discard is the destructive choice, and Keep editing leaves the edits as they are.
 */
@Composable
internal fun DiscardLabel() = Text("Discard")

@Composable
internal fun KeepEditingLabel() = Text("Keep editing")
