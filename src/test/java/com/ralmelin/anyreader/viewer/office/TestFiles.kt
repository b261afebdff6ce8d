/*
 * Shared fixtures for the viewer tests. Every file goes into the Robolectric application's cache
 * directory under the given name, so a later call with the same name overwrites it. zipFile
 * underlies xlsx, whose workbook reaches its two sheets through relationships: one target relative
 * and one absolute. waitForText polls the semantics tree for up to ten seconds, because the
 * viewers load off the main thread.
 */
package com.ralmelin.anyreader.viewer.office

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment

/** A file in the app's cache dir holding [text]. */
fun textFile(name: String, text: String): File =
    File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(text) }

/** A zip in the app's cache dir with one entry per path, each holding its text. */
fun zipFile(name: String, vararg entries: Pair<String, String>): File =
    File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        // use closes the stream, which writes the zip's central directory; without that the
        // archive cannot be read. Each entry is closed before the next one is started.
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (path, text) ->
                zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()); zip.closeEntry()
            }
        }
    }

/** Waits for the loads that run off the main thread to show [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A workbook with a "First" sheet of [first] rows' XML and a "Big" sheet of [big]'s. */
fun xlsx(name: String, first: String, big: String) = zipFile(
    name,
    "xl/workbook.xml" to """<workbook xmlns:r="r"><sheets><sheet name="First" r:id="rId1"/>""" +
        """<sheet name="Big" r:id="rId2"/></sheets></workbook>""",
    "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId1" Target="worksheets/sheet1.xml"/>""" +
        """<Relationship Id="rId2" Target="/xl/worksheets/sheet2.xml"/></Relationships>""",
    "xl/sharedStrings.xml" to "<sst><si><t>Shared</t></si><si><t>Other</t></si></sst>",
    "xl/worksheets/sheet1.xml" to "<worksheet><sheetData>$first</sheetData></worksheet>",
    "xl/worksheets/sheet2.xml" to "<worksheet><sheetData>$big</sheetData></worksheet>",
)

/** 5,001 one-cell rows, one past the parser's cap. */
val bigRows = (1..5001).joinToString("") { """<row><c r="A$it"><v>$it</v></c></row>""" }
