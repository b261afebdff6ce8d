/*
 * Launches the app on a Markdown file and on a file with an unknown extension. It checks the
 * rendered blocks, the edit-source route and the open-as-text fallback.
 */
package com.ralmelin.anyreader.viewer.markdown

import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralmelin.anyreader.viewer.office.textFile
import com.ralmelin.anyreader.viewer.office.waitForText
import com.ralmelin.anyreader.viewer.text.click
import com.ralmelin.anyreader.viewer.text.launchView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownViewerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun rendersBlocksAndEditsSource() {
        launchView(Uri.fromFile(textFile("readme.md", "# Hello\n\n- **one** and `two`\n    1. nested\n\n> note")))
        rule.waitForText("Hello")
        // Inline markers are stripped on render, so the bold and code spans read as one text node.
        rule.onNodeWithText("one and two").assertExists()
        // The nested ordered item keeps its 1. marker as a node separate from its text.
        rule.onNodeWithText("1.").assertExists()
        rule.onNodeWithText("nested").assertExists()
        rule.onNodeWithText("note").assertExists()
        rule.click("Edit source")
        rule.waitForText("Edit • readme.md")
    }

    @Test fun unknownFileOpensAsText() {
        // An extension the app does not map lands on the unknown-type screen, which can still load
        // the bytes as text.
        launchView(Uri.fromFile(textFile("blob.xyz", "plain words")))
        rule.waitForText("Unknown file type")
        rule.onNodeWithText("Open as text").performClick()
        rule.waitForText("plain words")
    }
}
