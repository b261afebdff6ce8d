/*
 * JVM tests of MarkdownParser. parse turns a whole document into a flat list of Block values, and
 * parseInline turns one line into Inline spans. Each result is compared by equality against the
 * complete expected list.
 */
package com.ralmelin.anyreader.viewer.markdown

import com.ralmelin.anyreader.ui.viewer.markdown.MarkdownParser
import com.ralmelin.anyreader.ui.viewer.markdown.MarkdownParser.Block
import com.ralmelin.anyreader.ui.viewer.markdown.MarkdownParser.Inline
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    @Test fun blocksAndNestedLists() {
        // Covers: closing hashes dropped from a heading; soft-wrapped lines joined with a space; a
        // fenced block keeping its indent and trailing blank line; list depth from indentation,
        // where 0, 4 and 8 spaces give levels 0, 1 and 2; a continuation line joined to its item;
        // and an unclosed ~~~ fence running to the end.
        val md = "# Title #\n\nOne\ntwo\n\n```kt\n  val x = 1\n\n```\n> quoted\n> more\n" +
            "- a\n    - b\n      continued\n        1. c\n- d\n***\n###### six\n~~~\nopen"
        assertEquals(
            listOf(
                Block.Heading(1, "Title"), Block.Paragraph("One two"), Block.Code("  val x = 1\n"),
                Block.Quote("quoted more"), Block.ListItem("•", "a", 0), Block.ListItem("•", "b continued", 1),
                Block.ListItem("1.", "c", 2), Block.ListItem("•", "d", 0), Block.Divider,
                Block.Heading(6, "six"), Block.Code("open"),
            ),
            MarkdownParser.parse(md),
        )
    }

    @Test fun inlineKinds() {
        // The link's quoted title is dropped, and _u_ is italic just like *i*.
        assertEquals(
            listOf(
                Inline.Text("a "), Inline.Bold("b"), Inline.Text(" "), Inline.Italic("i"), Inline.Text(" "),
                Inline.BoldItalic("bi"), Inline.Text(" "), Inline.Strike("s"), Inline.Text(" "), Inline.Code("c*d"),
                Inline.Text(" "), Inline.Link("site", "https://x.org"), Inline.Text(" "), Inline.Italic("u"),
            ),
            MarkdownParser.parseInline("a **b** *i* ***bi*** ~~s~~ `c*d` [site](https://x.org \"t\") _u_"),
        )
    }

    /**
     * All of these leave one plain Text run, with the backslash escapes removed: markers without a
     * partner, underscores inside a word, a lone star between spaces, single tildes, an unclosed
     * backtick or link, and escaped stars.
     */
    @Test fun unclosedAndLiteralMarkersStayText() {
        assertEquals(
            listOf(Inline.Text("**open *x snake_case_name 2 * 3 ~one~ `tick [no](link *lit*")),
            MarkdownParser.parseInline("**open *x snake_case_name 2 * 3 ~one~ `tick [no](link \\*lit\\*"),
        )
    }
}
