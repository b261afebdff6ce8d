/*
 * Drives the home screen end to end inside MainActivity: it taps buttons, answers the document
 * pickers the screen launches, and delivers VIEW and SEND intents as if another app handed a file
 * over, then waits for the viewer's text to appear. Fixture files are written into the cache dir
 * and opened by Uri.fromFile. answerPicker pops the last intent started for result, so each test
 * can check its action and extras before the result goes back. RecentFilesRepository and
 * SettingsRepository outlive each test in the process, so recents are cleared before every test
 * and the settings test restores the defaults it changed.
 */
package com.ralmelin.anyreader.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.ralmelin.anyreader.MainActivity
import com.ralmelin.anyreader.data.AppSettings
import com.ralmelin.anyreader.data.FileOpener
import com.ralmelin.anyreader.data.RecentFilesRepository
import com.ralmelin.anyreader.data.SettingsRepository
import com.ralmelin.anyreader.data.ThemeMode
import com.ralmelin.anyreader.testing.installPdfService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The Home jobs through MainActivity and AppNavHost; pickers are answered as Android would. The v2
 * rule resumes AppNavHost's coroutines on the main thread, as a device does. Tall enough to show
 * Recents; at 411dp wide a dialog holding a text field never goes idle under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1200dp")
class HomeFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so the activity is read from the rule after the rule
     * has launched it, not while the test class is being built.
     */
    private val activity get() = rule.activity

    // The repository lives for the process, so entries of earlier tests are cleared.
    @Before fun clearRecents() = runBlocking { RecentFilesRepository.get(activity).clear() }

    /**
     * Writes the text into a cache-dir file, overwriting any earlier file of that name, and
     * returns the File so its Uri.fromFile can answer a picker or be passed to FileOpener.
     */
    private fun file(name: String, text: String) = File(activity.cacheDir, name).apply { writeText(text) }

    /**
     * Polls the semantics tree for up to 10 seconds until some node's text equals [text], and
     * throws on timeout, so a missing screen fails the test instead of hanging it.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Takes the picker the screen started and answers it with [uri]. */
    private fun answerPicker(uri: Uri): Intent {
        // Takes the next intent queued as started for result; if the screen launched no picker
        // this is null and the call throws.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Sends RESULT_OK with the Uri as data back to the launcher, as the system picker would.
        // The started intent is returned so callers can check its action, MIME types and title.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        return started
    }

    /**
     * Runs onNewIntent on the activity that is already running, which is the path a file handed
     * over while the app is open takes.
     */
    private fun deliver(intent: Intent) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)

    @Test fun pickedFileOfAKindOpensInItsViewer() {
        rule.onNodeWithText("Text").performClick()
        val f = file("notes.txt", "picked text")
        val picker = answerPicker(Uri.fromFile(f))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("text/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        waitText("picked text")
        rule.onNodeWithText("notes.txt").assertExists()
        assertTrue(activity.contentResolver.persistedUriPermissions.any { it.uri == Uri.fromFile(f) })
    }

    @Test fun filesHandedOverOpenWhileRunningAndUnreadableOnesToast() {
        // A VIEW intent carries the file as data; the SEND intent below carries it as
        // EXTRA_STREAM, and both must open in the viewer.
        deliver(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file("viewed.log", "viewed line")), "text/plain"))
        waitText("viewed line")
        val sent = Uri.fromFile(file("sent.txt", "sent line"))
        deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, sent))
        waitText("sent line")
        // gone.txt is never written, so opening fails: the test waits for the error toast, and the
        // previous file must stay on screen.
        deliver(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(activity.cacheDir, "gone.txt"))))
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't open file: ") == true }
        rule.onNodeWithText("sent line").assertExists()
        // Files handed over by another app are not kept across restarts.
        assertTrue(activity.contentResolver.persistedUriPermissions.isEmpty())
    }

    @Test fun recentsNewestFirstFilteredReopenedAndRemoved() {
        runBlocking {
            // Each file is opened directly in the order a, b, c, so c.txt is the newest entry.
            listOf("a.pdf" to "%PDF-1.4", "b.csv" to "k,v\n1,2", "c.txt" to "c")
                .forEach { (n, t) -> FileOpener.open(activity, Uri.fromFile(file(n, t)), null) }
        }
        waitText("c.txt")
        // A smaller top means higher on screen, so c above b above a shows newest first.
        fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("c.txt") < top("b.csv") && top("b.csv") < top("a.pdf"))
        listOf("PDF document", "CSV table", "Text file").forEach { rule.onNodeWithText(it).assertExists() }

        // Office & CSV keeps only b.csv: the test waits until a.pdf leaves the list, and c.txt
        // must be gone as well.
        rule.onNodeWithText("Office & CSV").performClick()
        rule.waitUntil { rule.onAllNodesWithText("a.pdf").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("c.txt").assertDoesNotExist()
        rule.onNodeWithText("All").performClick()
        // Removing c.txt through its row's button must leave the other rows, which a.pdf confirms.
        rule.onNodeWithContentDescription("Remove c.txt").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("c.txt").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("a.pdf").assertExists()

        // Tapping b.csv opens the viewer; "k" is the first header of "k,v\n1,2", and the Recent
        // files heading vanishing shows the home screen was left.
        rule.onNodeWithText("b.csv").performClick()
        waitText("k")
        rule.onNodeWithText("Recent files").assertDoesNotExist()
    }

    @Test fun newTextFileIsSavedWhereChosenAndOpensInTheEditor() {
        rule.onNodeWithText("New file").performClick()
        rule.onNodeWithText("Markdown").performClick()
        rule.onNode(hasText("Create") and hasClickAction()).performClick()
        // The picker is answered with an empty Untitled.md; its intent must carry the Markdown
        // MIME type and the suggested title.
        val picker = answerPicker(Uri.fromFile(file("Untitled.md", "")))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("text/markdown", picker.type)
        assertEquals("Untitled.md", picker.getStringExtra(Intent.EXTRA_TITLE))
        waitText("Start typing")
    }

    /**
     * Title, page size and template are chosen in the dialog; the maker must open with the title
     * shown and its Add text tool, with no picker involved.
     */
    @Test fun newPdfStartsTheMakerWithTitle() {
        rule.onNodeWithText("New PDF").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Trip")
        rule.onNodeWithText("Letter").performClick()
        rule.onNodeWithText("Identity").performClick()
        rule.onNode(hasText("Create") and hasClickAction()).performClick()
        waitText("Trip")
        rule.onNodeWithText("Add text").assertExists()
    }

    @Test fun pdfExportedFromTheMakerOpensInTheReader() {
        installPdfService()
        rule.onNodeWithText("New PDF").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Trip")
        rule.onNode(hasText("Create") and hasClickAction()).performClick()
        waitText("Trip")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Export as PDF").performClick()
        // Trip.pdf does not exist yet; the export writes it and the reader then shows its name.
        answerPicker(Uri.fromFile(File(activity.cacheDir, "Trip.pdf")))
        waitText("Trip.pdf")
        rule.onNodeWithContentDescription("Back").performClick()
        waitText("Add text")
        // After going back to the maker and letting the UI settle, no "Project saved" message may
        // appear, so leaving the reader does not save the project.
        rule.waitForIdle()
        rule.onNodeWithText("Project saved").assertDoesNotExist()
    }

    @Test fun settingsStoreThemeAndClearRecentsAndCache() {
        runBlocking { FileOpener.open(activity, Uri.fromFile(file("r.txt", "r")), null) }
        // A 4096-byte file in the cache dir, which Clear cache must delete.
        val cached = file("junk.bin", "x".repeat(4096))
        rule.onNodeWithContentDescription("Settings").performClick()
        val settings = SettingsRepository.get(activity).settings
        rule.onNodeWithText("Dark").performClick()
        // The only toggle starts on and is switched off.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        // Each poll idles the main looper so pending work runs before the stored settings are
        // read; it waits until they hold Dark with dynamic color off.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runBlocking { settings.first() } == AppSettings(ThemeMode.DARK, dynamicColor = false) }
        // The count is 1 because r.txt was opened at the start of the test.
        waitText("1 in the list")
        rule.onNodeWithText("Clear recents").performClick()
        waitText("Recent files cleared")
        waitText("0 in the list")
        rule.onNodeWithText("Clear cache").performClick()
        waitText("Cache cleared")
        assertFalse(cached.exists())
        rule.onNodeWithContentDescription("Back").performClick()
        // The home title showing confirms Back returned to the home screen.
        waitText("AnyReader")
        // The store lives for the process: later tests start from the defaults again.
        runBlocking { SettingsRepository.get(activity).run { setThemeMode(ThemeMode.SYSTEM); setDynamicColor(true) } }
    }
}
