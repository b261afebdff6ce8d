/*
 * Builds a real SQLite file with Android's SQLiteDatabase and opens it in DbViewerScreen. It walks
 * the summary line, the cell detail dialog, paged loading and switching to a view. A second test
 * feeds plain text to reach the error path.
 */
package com.ralmelin.anyreader.viewer.db

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.ralmelin.anyreader.ui.viewer.db.DbViewerScreen
import com.ralmelin.anyreader.viewer.office.textFile
import com.ralmelin.anyreader.viewer.office.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h800dp") // all four columns on screen
class DbViewerTest {
    @get:Rule val rule = createComposeRule()

    @Test fun browsesTablesAndViewsPageByPage() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "shop.db")
        // Without localized collators Android adds no android_metadata table: a plain SQLite file.
        val flags = SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
        SQLiteDatabase.openDatabase(file.path, null, flags).apply {
            execSQL("CREATE TABLE items(id INTEGER, label TEXT, payload BLOB, remark TEXT)")
            execSQL("CREATE VIEW later AS SELECT id FROM items WHERE id > 100")
            // Row 1 holds a NULL label, a three-byte blob and a NULL remark, so the special cell
            // forms all appear in one row.
            execSQL("INSERT INTO items VALUES(1, NULL, x'010203', NULL)")
            // 249 more rows bring the table to 250, past the first page of 200. Ids 101 through
            // 250 are also the 150 rows the view selects.
            for (i in 2..250) execSQL("INSERT INTO items VALUES(?, ?, NULL, ?)", arrayOf(i, "r$i", "n$i"))
            close()
        }
        rule.setContent { DbViewerScreen(Uri.fromFile(file), "shop.db", {}) }
        // No table is clicked, so items must be the one shown on open: 250 inserted rows and its 4
        // declared columns.
        rule.waitForText("250 rows • 4 columns")
        // A blob is shown by its byte count, and x'010203' is 3 bytes.
        rule.onNodeWithText("[BLOB 3 B]").assertExists()

        // The second NULL of row 1 is the remark column's.
        rule.onAllNodesWithText("NULL")[1].performClick()
        // The dialog is matched through its ancestry because the column header also carries the
        // text remark.
        rule.onNode(hasText("remark") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNodeWithText("Close").performClick()

        // Nearing the end of the first 200 rows loads the rest.
        val list = rule.onNode(hasScrollToIndexAction())
        // Index 199 is the last loaded row, and reaching it starts the next fetch. Index 249 is
        // out of range until the remaining 50 rows arrive, so the wait retries that scroll until
        // it stops failing.
        list.performScrollToIndex(199)
        rule.waitUntil(10_000) { runCatching { list.performScrollToIndex(249) }.isSuccess }
        rule.onNodeWithText("r250").assertExists()

        // later is the view. It has 150 rows, ids 101 to 250, and its single id column.
        rule.onNodeWithText("later").performClick()
        rule.waitForText("150 rows • 1 columns")
    }

    @Test fun fileThatIsNotADatabaseSaysSo() {
        // Plain text under a .db name makes SQLite refuse the file. The match is by substring, so
        // any detail after this prefix does not break it.
        val file = textFile("notes.db", "just some text, not a database")
        rule.setContent { DbViewerScreen(Uri.fromFile(file), "notes.db", {}) }
        rule.waitForText("Couldn't open database", substring = true)
    }
}
