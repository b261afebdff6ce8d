package com.ralmelin.anyreader.data.office

import android.content.Context
import android.net.Uri
import android.util.Xml
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/** Helpers for office file previews. */
object OfficeFiles {

    /** Copies the content at [uri] into the cache directory and returns the copy. */
    fun copyToCache(context: Context, uri: Uri, suffix: String): File {
        val dir = File(context.cacheDir, "office_preview").apply { mkdirs() }
        // The name comes from the URI's hash, so opening the same URI again overwrites the earlier
        // copy.
        val file = File(dir, "preview_${uri.toString().hashCode()}$suffix")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        } ?: error("Cannot open file")
        return file
    }

    /**
     * A null encoding lets the parser detect it from the XML declaration.
     */
    fun newParser(input: InputStream): XmlPullParser =
        Xml.newPullParser().apply { setInput(input, null) }
}
