/*
 * Drives FileOpener.open on files written to the cache directory, then checks the detected
 * FileKind and the entries stored in RecentFilesRepository. The detection cases show the order of
 * precedence. A conclusive byte signature beats both the name and the mime type. Zip entry names
 * beat the name. Without a signature, a declared mime decides before the name does. If nothing
 * matches, the result is UNKNOWN. The recents cases cover the name and size read from the file,
 * newest-first order, removal, and that a failed open is never recorded.
 */
package com.ralmelin.anyreader.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileOpenerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = RecentFilesRepository.get(ctx)

    // The repository lives for the process, so entries of earlier tests are cleared.
    @Before fun clearRecents() = runBlocking { repo.clear() }

    /**
     * Writes the bytes to a cache file of that name and returns its file uri; a later call with
     * the same name overwrites the file.
     */
    private fun uri(name: String, bytes: ByteArray) = Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Builds an in-memory zip whose entries are empty, so the zip cases depend on entry names
     * alone.
     */
    private fun zip(vararg entries: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.closeEntry() } }
    }.toByteArray()

    /**
     * A null mime means the caller declared no type.
     */
    private fun kind(name: String, bytes: ByteArray, mime: String? = null) =
        runBlocking { FileOpener.open(ctx, uri(name, bytes), mime).kind }

    @Test fun conclusiveSignatureWinsOverNameAndMime() {
        // report.txt declared as text/plain still yields PDF because of its leading %PDF bytes.
        assertEquals(FileKind.PDF, kind("report.txt", "%PDF-1.7".toByteArray(), "text/plain"))
        assertEquals(FileKind.SQLITE, kind("data.json", "SQLite format 3\u0000".toByteArray()))
    }

    @Test fun withoutSignatureDeclaredMimeThenNameDecide() {
        // The name has no extension and the bytes are two characters of JSON, so only the declared
        // mime can give JSON.
        assertEquals(FileKind.JSON, kind("download", "{}".toByteArray(), "application/json"))
        assertEquals(FileKind.MARKDOWN, kind("notes.md", "# hi".toByteArray()))
        // Three arbitrary bytes with no extension and no mime match nothing.
        assertEquals(FileKind.UNKNOWN, kind("blob", byteArrayOf(1, 2, 3)))
    }

    @Test fun zipEntriesNameTheKindElseTheNameDoes() {
        // word/document.xml marks the zip as DOCX even though the name ends in .bin.
        assertEquals(FileKind.DOCX, kind("a.bin", zip("[Content_Types].xml", "_rels/.rels", "word/document.xml")))
        assertEquals(FileKind.XLSX, kind("b.bin", zip("xl/workbook.xml")))
        assertEquals(FileKind.PPTX, kind("c.bin", zip("ppt/presentation.xml")))
        assertEquals(FileKind.ARDOC, kind("d.bin", zip("project.json", "images/1.png")))
        // A zip with no recognised entry falls back to the .docx extension.
        assertEquals(FileKind.DOCX, kind("e.docx", zip("readme.txt")))
    }

    /**
     * Opens the same empty file twice: first normally, which detects UNKNOWN, then with persist =
     * false and a forced kind. The single recent entry afterwards holds TEXT, so the forced open
     * still rewrites that entry.
     */
    @Test fun forcedKindReplacesDetectionInTheRecentEntry() = runBlocking {
        val u = uri("new", ByteArray(0))
        assertEquals(FileKind.UNKNOWN, FileOpener.open(ctx, u, null).kind)
        FileOpener.open(ctx, u, null, persist = false, forcedKind = FileKind.TEXT)
        // There is one entry, not two, because reopening the same uri replaces its entry.
        assertEquals(listOf(FileKind.TEXT), repo.recents.first().map { it.kind })
    }

    @Test fun recentsHoldNameAndSizeNewestFirstAndRemove() = runBlocking {
        val a = uri("a.txt", "12345".toByteArray())
        val b = uri("b.txt", "x".toByteArray())
        FileOpener.open(ctx, a, null)
        FileOpener.open(ctx, b, null)
        // Reopening a moves it back to the front, so the list reads a then b.
        val again = FileOpener.open(ctx, a, null)
        // The display name and size come from the file itself: a.txt, five bytes.
        assertEquals("a.txt" to 5L, again.displayName to again.sizeBytes)
        assertEquals(listOf(a, b).map(Uri::toString), repo.recents.first().map { it.uri })
        repo.remove(a.toString())
        assertEquals(listOf(b.toString()), repo.recents.first().map { it.uri })
    }

    @Test fun unreadableUriThrowsAndIsNotRecorded() = runBlocking {
        assertThrows(FileNotFoundException::class.java) {
            // assertThrows takes a plain lambda, so the suspending open needs its own runBlocking
            // here.
            runBlocking { FileOpener.open(ctx, Uri.fromFile(File(ctx.cacheDir, "missing")), null) }
        }
        // The failed open leaves the recents list empty.
        assertEquals(emptyList<RecentFile>(), repo.recents.first())
    }
}
