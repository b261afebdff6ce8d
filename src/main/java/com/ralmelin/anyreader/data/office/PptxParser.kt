/*
 * Reads a pptx zip, keeps entries named ppt/slides/slideN.xml in numeric order of N, and streams
 * each one through a pull parser. Text from t elements is gathered between a p start tag and its
 * end tag, then trimmed into one paragraph string.
 */
package com.ralmelin.anyreader.data.office

import java.io.File
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * Extracts text paragraphs per slide from pptx — which is a zip of
 * ppt/slides/slideN.xml. We pull every <a:p> block and join its <a:t> runs.
 */
object PptxParser {

    data class Slide(val number: Int, val paragraphs: List<String>)

    fun parse(file: File): List<Slide> = ZipFile(file).use { zipFile ->
        val slideEntries = zipFile.entries().asSequence()
            .filter { it.name.matches(Regex("ppt/slides/slide\\d+\\.xml")) }
            .sortedBy { it.name.removePrefix("ppt/slides/slide").removeSuffix(".xml").toInt() }
            .toList()

        /**
         * error throws IllegalStateException, so a zip with no slide entries fails rather than
         * returning an empty list.
         */
        if (slideEntries.isEmpty()) error("No slides found")

        slideEntries.mapIndexed { idx, entry ->
            val paragraphs = mutableListOf<String>()
            zipFile.getInputStream(entry).use { stream ->
                val parser = OfficeFiles.newParser(stream)
                var event = parser.eventType
                var insideParagraph = false
                val buffer = StringBuilder()
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> when (parser.localName()) {
                            "p" -> {
                                insideParagraph = true
                                buffer.clear()
                            }
                            "t" -> if (insideParagraph) {
                                // next moves into the element's text; an empty t yields END_TAG,
                                // which the loop then skips.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    buffer.append(parser.text.orEmpty())
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> if (parser.localName() == "p" && insideParagraph) {
                            val text = buffer.toString().trim()
                            // Paragraphs that are empty after trimming are dropped.
                            if (text.isNotEmpty()) paragraphs.add(text)
                            insideParagraph = false
                        }
                    }
                    event = parser.next()
                }
            }
            // The number is the position after sorting, not N, so slide1 and slide3 become 1 and
            // 2.
            Slide(number = idx + 1, paragraphs = paragraphs)
        }
    }
}
