/*
 * End-to-end tests of the text viewer and editor through MainActivity, launched by launchView with
 * an ACTION_VIEW intent. They cover search, word wrap, copy and share, then saving in place and
 * the prompt for unsaved changes. A write refused by ReadOnlyProvider falls back to a
 * create-document picker whose result receives the copy. The last tests check the size limit that
 * blocks editing, and a long file that still fits under it.
 */
package com.ralmelin.anyreader.viewer.text

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ralmelin.anyreader.MainActivity
import com.ralmelin.anyreader.viewer.office.textFile
import com.ralmelin.anyreader.viewer.office.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Opens [uri] in the app the way another app's "view" request does. */
fun launchView(uri: Uri): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), MainActivity::class.java),
)

/**
 * Finds exactly one node with this content description and clicks it; the lookup fails when none
 * or several match.
 */
fun ComposeTestRule.click(description: String) = onNodeWithContentDescription(description).performClick()

/** Serves cache files for reading and refuses every write, as a read-only grant does. */
class ReadOnlyProvider : ContentProvider() {
    override fun onCreate() = true
    // Any mode containing w, such as w, rw or wt, throws SecurityException, so every save through
    // this provider is refused. Reads resolve the Uri's last path segment inside the cache
    // directory.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        if ('w' in mode) throw SecurityException("read only")
        else ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    // Only openFile serves data; the other operations return null or zero.
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class TextViewerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun readSearchWrapCopyAndShare() {
        launchView(Uri.fromFile(textFile("notes.txt", "alpha\nbeta lo\ngamma\nLow tide")))
        rule.waitForText("beta lo")
        rule.click("Search")
        rule.onNode(hasSetTextAction()).performTextInput("lo")
        // lo matches beta lo and, with case ignored, Low, giving two hits with the first one
        // current.
        rule.waitForText("1/2")
        rule.click("Next match")
        rule.onNodeWithText("2/2").assertExists()
        // The menu item flips its label, so each toggle is found under the opposite wording.
        rule.click("More options")
        rule.onNodeWithText("Disable word wrap").performClick()
        rule.click("More options")
        rule.onNodeWithText("Enable word wrap").performClick()
        rule.click("Copy")
        rule.waitForText("Copied")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Copy places the whole file's text on the clipboard.
        assertEquals("alpha\nbeta lo\ngamma\nLow tide", clip)
        rule.click("Share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun editSavesInPlaceAndLeavingWithChangesAsksFirst() {
        val file = textFile("edit.txt", "old")
        launchView(Uri.fromFile(file))
        rule.waitForText("old")
        rule.click("Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("new text")
        // A file Uri is writable, so Save writes straight back to the source file.
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Saved")
        assertEquals("new text", file.readText())
        rule.onNode(hasSetTextAction()).performTextReplacement("newer")
        // Unsaved edits make Back ask first. Keep editing stays in the editor, while Discard
        // returns to the viewer showing the saved text and leaves the file as it was.
        rule.click("Back")
        rule.onNodeWithText("Keep editing").performClick()
        rule.onNodeWithText("Edit • edit.txt").assertExists()
        rule.click("Back")
        rule.onNodeWithText("Discard").performClick()
        rule.onNodeWithText("new text").assertExists()
        assertEquals("new text", file.readText())
    }

    @Test fun refusedWriteOffersSaveAsCopy() {
        textFile("ro.txt", "keep")
        Robolectric.setupContentProvider(ReadOnlyProvider::class.java, "ro")
        val scenario = launchView(Uri.parse("content://ro/ro.txt"))
        rule.waitForText("keep")
        rule.click("Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("copy")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("No write permission for this file — choose where to save a copy")
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // The picker is started after the message, so the test polls the activity's
        // started-for-result queue.
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val copy = File(app.cacheDir, "copy.txt")
        // Returning a file Uri as the picked document makes the viewer write the copy there, while
        // the original keeps its text.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        rule.waitForText("Saved as a new file")
        assertEquals("copy", copy.readText())
        assertEquals("keep", File(app.cacheDir, "ro.txt").readText())
    }

    @Test fun fileTooLargeToEditSaysSo() {
        // 10,000 lines of 60 characters each come to 600,000 characters. The editor refuses that
        // with a toast while the viewer still shows the file.
        launchView(Uri.fromFile(textFile("big.txt", ("x".repeat(59) + "\n").repeat(10_000))))
        rule.waitForText("x".repeat(59))
        rule.click("Edit")
        assertEquals("This file is too large to edit here", ShadowToast.getTextOfLatestToast())
    }

    @Test fun saveAsOfAFileTooLargeToEditOpensNoPicker() {
        // 10,000 lines of 51 characters each come to 510,000 characters, so Save as is refused
        // before any picker is started.
        val scenario = launchView(Uri.fromFile(textFile("huge.txt", ("y".repeat(50) + "\n").repeat(10_000))))
        rule.waitForText("y".repeat(50))
        rule.click("More options")
        rule.onNodeWithText("Save as").performClick()
        assertEquals("This file is too large to edit here", ShadowToast.getTextOfLatestToast())
        scenario.onActivity { assertEquals(null, shadowOf(it).peekNextStartedActivityForResult()) }
    }

    /**
     * 6,000 lines of 25 characters each come to 150,000 characters, which the editor accepts; this
     * test runs at xxhdpi density.
     */
    @Test @Config(qualifiers = "xxhdpi") fun editOfALongFileOpensAndSaves() {
        val file = textFile("long.txt", ("z".repeat(24) + "\n").repeat(6_000))
        launchView(Uri.fromFile(file))
        rule.waitForText("z".repeat(24))
        rule.click("Edit")
        rule.onNode(hasSetTextAction()).performTextInput("!")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Saved")
        // This only checks that the typed character reached the file somewhere.
        assertTrue("!" in file.readText())
    }
}
