/*
 * JVM tests of CodeHighlighter.highlight, which takes source lines and a file name and returns one
 * AnnotatedString per line. Each role gets a distinct color, and every check reads the color of
 * the span covering a token's first occurrence.
 */
package com.ralmelin.anyreader.viewer.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.ralmelin.anyreader.ui.viewer.text.CodeHighlighter
import org.junit.Assert.assertEquals
import org.junit.Test

class CodeHighlighterTest {
    private val colors = CodeHighlighter.Colors(
        base = Color.Black, keyword = Color.Blue, string = Color.Green, number = Color.Red,
        type = Color.Cyan, comment = Color.Gray, key = Color.Magenta,
    )

    private fun AnnotatedString.colorOf(part: String): Color? {
        val at = text.indexOf(part)
        // Spans can nest, so the last span covering the token's first character decides its color.
        // If no span covers it, last throws and the test fails.
        return spanStyles.last { at >= it.start && at < it.end }.item.color
    }

    @Test fun keywordsStringsNumbersTypesAndCommentsAcrossLines() {
        val source = listOf("val s: String = \"if // x\" + 42 /* open", "still */ if // done")
        val (first, second) = CodeHighlighter.highlight(source, "Main.kt", colors)
        assertEquals(source[0], first.text)
        assertEquals(Color.Blue, first.colorOf("val"))
        assertEquals(Color.Black, first.colorOf("s:"))
        assertEquals(Color.Cyan, first.colorOf("String"))
        assertEquals(Color.Green, first.colorOf("\"if // x\""))
        assertEquals(Color.Red, first.colorOf("42"))
        assertEquals(Color.Gray, first.colorOf("/* open"))
        assertEquals(Color.Gray, second.colorOf("still */"))
        assertEquals(Color.Blue, second.colorOf("if"))
        assertEquals(Color.Gray, second.colorOf("// done"))
    }

    @Test fun languageComesFromTheFileName() {
        // The file name picks the language. In .yml, keys and # comments are colored. In .sql,
        // keywords match regardless of case and -- starts a comment. Makefile gets # comments.
        val (yaml) = CodeHighlighter.highlight(listOf("run-name: 'x' # note"), "ci.yml", colors)
        assertEquals(Color.Magenta, yaml.colorOf("run-name"))
        assertEquals(Color.Green, yaml.colorOf("'x'"))
        assertEquals(Color.Gray, yaml.colorOf("# note"))
        val (sql) = CodeHighlighter.highlight(listOf("Select a -- why"), "q.sql", colors)
        assertEquals(Color.Blue, sql.colorOf("Select"))
        assertEquals(Color.Gray, sql.colorOf("-- why"))
        val (py) = CodeHighlighter.highlight(listOf("def f(): # c"), "Makefile", colors)
        assertEquals(Color.Gray, py.colorOf("# c"))
    }
}
