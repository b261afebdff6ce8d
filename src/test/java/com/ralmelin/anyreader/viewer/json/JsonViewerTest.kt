/*
 * Launches MainActivity on JSON files through launchView and drives the JSON viewer by its content
 * descriptions. It covers tree expand and collapse, raw view, copying, the editor route, keys
 * containing dots, and parse errors that fall back to raw text.
 */
package com.ralmelin.anyreader.viewer.json

import android.content.ClipboardManager
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralmelin.anyreader.viewer.office.textFile
import com.ralmelin.anyreader.viewer.office.waitForText
import com.ralmelin.anyreader.viewer.text.click
import com.ralmelin.anyreader.viewer.text.launchView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JsonViewerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun treeExpandsCollapsesShowsRawCopiesAndEditsSource() {
        launchView(Uri.fromFile(textFile("data.json", """{"name":"Ann","tags":["x",{"deep":1}]}""")))
        rule.waitForText("\"name\": \"Ann\"")
        // A collapsed container shows its child count, as [ 2 ] for the two-element tags array.
        // Opening it reveals the nested object as { 1 }.
        rule.onNodeWithText("\"tags\": [ 2 ]").performClick()
        rule.onNodeWithText("{ 1 }").assertExists()
        rule.click("Collapse all")
        rule.onNodeWithText("{ 1 }").assertDoesNotExist()
        rule.click("Expand all")
        rule.onNodeWithText("\"deep\": 1").assertExists()
        rule.click("Raw view")
        // Raw view pretty-prints with a two-space indent, so deep sits three levels in with six
        // spaces.
        rule.onNodeWithText("      \"deep\": 1").assertExists()
        rule.onNodeWithContentDescription("Tree view").assertExists()
        rule.click("Copy")
        rule.waitForText("Copied to clipboard")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard receives the pretty-printed form, not the compact source that was loaded.
        assertEquals("{\n  \"name\": \"Ann\",\n  \"tags\": [\n    \"x\",\n    {\n      \"deep\": 1\n    }\n  ]\n}", clip.getItemAt(0).text)
        rule.click("Edit source")
        rule.waitForText("Edit • data.json")
    }

    @Test fun aKeyHoldingADotOpensApartFromTheMemberItNames() {
        // The literal key server.port and the nested path server then port share one dotted
        // spelling. Opening server must show 9090, the nested member.
        launchView(Uri.fromFile(textFile("dots.json", """{"server.port": 8080, "server": {"port": 9090, "host": "localhost"}}""")))
        rule.waitForText("\"server\": { 2 }")
        rule.onNodeWithText("\"server\": { 2 }").performClick()
        rule.onNodeWithText("\"port\": 9090").assertExists()
    }

    @Test fun invalidJsonShowsRawTextWithTheError() {
        launchView(Uri.fromFile(textFile("bad.json", "{\"a\": tru}")))
        // The parser's message carries the position of the bad literal. In {"a": tru} the t of tru
        // is at column 7, counting from 1.
        rule.waitForText("Invalid JSON (Unknown literal, expected 'true' at line 1, column 7) — showing raw text")
        rule.onNodeWithText("{\"a\": tru}").assertExists()
        // With no tree to switch to, the raw-view toggle is absent.
        rule.onNodeWithContentDescription("Raw view").assertDoesNotExist()
    }
}
