/*
 * Renders CsvViewerScreen directly on a file in the cache directory. It checks that quoted cells
 * are unescaped, and that a file holding only blank lines gets an empty-state message instead of a
 * grid.
 */
package com.ralmelin.anyreader.viewer.csv

import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ralmelin.anyreader.ui.viewer.csv.CsvViewerScreen
import com.ralmelin.anyreader.viewer.office.textFile
import com.ralmelin.anyreader.viewer.office.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CsvViewerTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsHeaderAndQuotedCells() {
        // The quoting covers a comma inside quotes, a doubled quote standing for one quote, and a
        // newline inside quotes that must stay in the cell rather than start a new row.
        val file = textFile("people.csv", "name,note\n\"Smith, Jo\",\"said \"\"hi\"\"\"\nAnn,\"two\nlines\"\n")
        rule.setContent { CsvViewerScreen(Uri.fromFile(file), "people.csv", {}) }
        // The file is read off the main thread, so the first check waits for a cell before the
        // others assert synchronously.
        rule.waitForText("Smith, Jo")
        rule.onNodeWithText("name").assertExists()
        rule.onNodeWithText("said \"hi\"").assertExists()
        rule.onNodeWithText("two\nlines").assertExists()
    }

    @Test fun fileWithNoRowsSaysSo() {
        // Two empty lines yield no rows at all, not even a header.
        val file = textFile("empty.csv", "\n\n")
        rule.setContent { CsvViewerScreen(Uri.fromFile(file), "empty.csv", {}) }
        rule.waitForText("This file has no rows to display")
    }
}
