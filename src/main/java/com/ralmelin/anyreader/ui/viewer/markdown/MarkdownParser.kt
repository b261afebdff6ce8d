/*
 * Turns Markdown source into a flat list of blocks, and a single block's text into a flat list of
 * styled runs, without building a tree. parse reads the lines once. It buffers paragraph and quote
 * lines until a blank line or a different kind of block flushes them. It also keeps a stack of
 * open list indents, which gives each item its nesting depth. parseInline scans the characters
 * once and gathers plain text until it finds an escape, a code span, a link, or an emphasis run
 * that has a valid closer. loadMarkdown reads a content uri into a string and wraps either the
 * parse result or the failure in MdState.
 */
package com.ralmelin.anyreader.ui.viewer.markdown

import android.content.Context
import android.net.Uri

/**
 * A small Markdown reader: [parse] splits a document into blocks, and [parseInline] splits one
 * block's text into styled runs. Inline runs are flat, so markup inside a run stays as written.
 */
object MarkdownParser {

    /**
     * Block texts are already joined into single strings; any inline markup inside them is left
     * for parseInline.
     */
    sealed interface Block {
        /**
         * level is the number of '#' characters, from 1 to 6.
         */
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block
        data class Code(val text: String) : Block
        data class Quote(val text: String) : Block
        /** [indentLevel] is 0 for a top-level item, 1 for an item nested under it, and so on. */
        data class ListItem(val marker: String, val text: String, val indentLevel: Int) : Block
        data object Divider : Block
    }

    sealed interface Inline {
        data class Text(val text: String) : Inline
        data class Bold(val text: String) : Inline
        data class Italic(val text: String) : Inline
        data class BoldItalic(val text: String) : Inline
        data class Strike(val text: String) : Inline
        data class Code(val text: String) : Inline
        data class Link(val text: String, val url: String) : Inline
    }

    /**
     * Up to three spaces of indent (group 1), then three or more backticks or tildes (group 2);
     * the rest of the opening line is ignored.
     */
    private val FENCE = Regex("^( {0,3})(`{3,}|~{3,}).*$")
    /**
     * Group 1 is the run of hashes and group 2 the optional text. A closing run of '#' after
     * whitespace is dropped, so "## Title ##" gives level 2 "Title", and a lone "###" gives level
     * 3 with empty text.
     */
    private val HEADING = Regex("^ {0,3}(#{1,6})(?:[ \t]+(.*?))?(?:[ \t]+#+)?[ \t]*$")
    /**
     * The backreference requires the same character each time, so "- - -" and "***" match but
     * "-*-" does not.
     */
    private val DIVIDER = Regex("^ {0,3}([-*_])(?:[ \t]*\\1){2,}[ \t]*$")
    /**
     * Group 1 is everything after the first '>', including any further '>' characters.
     */
    private val QUOTE = Regex("^ {0,3}>(.*)$")
    /**
     * Any leading whitespace (group 1), then a bullet or a 1–9 digit number ending in '.' or ')'
     * (group 2), then optional text (group 3). "1." on its own matches with empty text.
     */
    private val LIST_ITEM = Regex("^([ \t]*)([-*+]|\\d{1,9}[.)])(?:[ \t]+(.*))?$")

    /** Characters a backslash makes literal. */
    private const val ESCAPABLE = "\\`*_{}[]()#+-.!~>|"

    fun parse(text: String): List<Block> {
        val blocks = ArrayList<Block>()
        // lines() splits on "\n", "\r\n" and "\r" alike, so files with any line ending parse the
        // same way.
        val lines = text.lines()
        val paragraph = ArrayList<String>()
        val quote = ArrayList<String>()
        // Indent columns of the open list levels, outermost first.
        val listIndents = ArrayList<Int>()
        // Whether a plain line continues the list item above it.
        var inItem = false

        // At most one buffer holds lines at a time. A quote line flushes an open paragraph, and a
        // plain line joins an open quote before it can ever start a paragraph.
        fun flush() {
            if (paragraph.isNotEmpty()) blocks.add(Block.Paragraph(joinLines(paragraph)))
            if (quote.isNotEmpty()) blocks.add(Block.Quote(joinLines(quote)))
            paragraph.clear()
            quote.clear()
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            i++
            val fence = FENCE.matchEntire(line)
            if (fence != null) {
                // A fence closes every open paragraph, quote and list, so the code block always
                // stands alone at the top level.
                flush(); listIndents.clear(); inItem = false
                // Each body line loses at most as many leading spaces as the opening fence had.
                // With a fence indented two spaces, a body line with five spaces keeps three.
                val indent = fence.groupValues[1].length
                val marker = fence.groupValues[2]
                val body = ArrayList<String>()
                // An unclosed fence runs to the end of the document.
                while (i < lines.size && !isClosingFence(lines[i], marker)) {
                    body.add(lines[i].drop(minOf(indent, lines[i].takeWhile { it == ' ' }.length)))
                    i++
                }
                // Steps over the closing fence line; when the fence ran to the end, this only
                // pushes i past the last line, which ends the outer loop.
                i++
                blocks.add(Block.Code(body.joinToString("\n")))
                continue
            }
            // A blank line ends paragraphs, quotes and item continuation but keeps listIndents, so
            // a list that resumes after a blank line keeps its nesting.
            if (line.isBlank()) { flush(); inItem = false; continue }

            // All three patterns are tried up front; the order of the when branches below decides
            // which one wins.
            val heading = HEADING.matchEntire(line)
            val quoted = QUOTE.matchEntire(line)
            val item = LIST_ITEM.matchEntire(line)
            when {
                heading != null -> {
                    flush(); listIndents.clear(); inItem = false
                    blocks.add(Block.Heading(heading.groupValues[1].length, heading.groupValues[2].trim()))
                }
                // Checked before list items, so "- - -" and "* * *" are dividers.
                DIVIDER.matches(line) -> {
                    flush(); listIndents.clear(); inItem = false
                    blocks.add(Block.Divider)
                }
                quoted != null -> {
                    // Only a paragraph is flushed here, so consecutive quote lines build up in one
                    // Quote block.
                    if (paragraph.isNotEmpty()) flush()
                    listIndents.clear(); inItem = false
                    // Nested quote markers fold into the one quote.
                    quote.add(quoted.groupValues[1].trimStart('>', ' '))
                }
                item != null -> {
                    flush()
                    // A tab counts as four columns, so "\t- x" and "    - x" sit at the same
                    // depth.
                    val indent = item.groupValues[1].sumOf { if (it == '\t') 4 else 1 }
                    // Deeper levels are popped and a new deeper level is pushed. With indents [0,
                    // 2, 4], an item at 2 pops 4 and gets level 1. With [0, 2], an item at 1 pops
                    // 2, pushes 1, and also gets level 1.
                    while (listIndents.isNotEmpty() && indent < listIndents.last()) listIndents.removeAt(listIndents.size - 1)
                    if (listIndents.isEmpty() || indent > listIndents.last()) listIndents.add(indent)
                    // Ordered markers are kept as written, such as "3)", while '-', '*' and '+'
                    // all become the same bullet.
                    val marker = item.groupValues[2].let { if (it[0].isDigit()) it else "•" }
                    blocks.add(Block.ListItem(marker, item.groupValues[3].trim(), listIndents.size - 1))
                    inItem = true
                }
                // A plain line right after a quote line or an item continues it.
                quote.isNotEmpty() -> quote.add(line)
                inItem -> {
                    // The cast holds because inItem is true only right after a ListItem was added
                    // or extended. Every other kind of block clears it before adding anything.
                    val last = blocks.last() as Block.ListItem
                    // For example, "first" followed by the line "  second" becomes "first second".
                    blocks[blocks.size - 1] = last.copy(text = joinLines(listOf(last.text, line)))
                }
                else -> { listIndents.clear(); paragraph.add(line) }
            }
        }
        // The last buffered paragraph or quote is flushed, since the document may end without a
        // blank line.
        flush()
        return blocks
    }

    /**
     * The trimmed line must contain only the opening marker's character and be at least as long.
     * "````" closes "```", but "``" does not, and tildes never close backticks.
     */
    private fun isClosingFence(line: String, marker: String): Boolean {
        val t = line.trim()
        return t.length >= marker.length && t.all { it == marker[0] }
    }

    /** Joins source lines with spaces; an empty line (inside a quote) starts a new paragraph. */
    private fun joinLines(lines: List<String>): String = buildString {
        for (line in lines) {
            val t = line.trim()
            when {
                // Leading empty lines add nothing, because the builder is still empty.
                isEmpty() -> append(t)
                // An empty line and the line after it each add a newline, so ["a", "", "b"]
                // becomes "a\n\nb".
                t.isEmpty() || endsWith('\n') -> append('\n').append(t)
                else -> append(' ').append(t)
            }
        }
    }

    /**
     * add flushes any pending plain text before appending a styled run, so text and runs stay in
     * source order.
     */
    fun parseInline(text: String): List<Inline> {
        val out = ArrayList<Inline>()
        val plain = StringBuilder()
        fun add(node: Inline) {
            if (plain.isNotEmpty()) { out.add(Inline.Text(plain.toString())); plain.clear() }
            out.add(node)
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Only characters in ESCAPABLE are unescaped. "\a" falls through to the plain
                // branch and stays as both characters.
                c == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE -> {
                    plain.append(text[i + 1]); i += 2
                }
                c == '`' -> {
                    // The closing run must be exactly as long as the opening run. "``a`b``" yields
                    // the code "a`b".
                    val run = runLength(text, i)
                    val close = findClosing(text, i + run, text.substring(i, i + run), requireTight = false)
                    if (close < 0) {
                        // With no closer, the whole backtick run stays as literal text.
                        plain.append(text, i, i + run); i += run
                    } else {
                        val code = text.substring(i + run, close)
                        // One space on each side lets a code span start or end with a backtick.
                        add(Inline.Code(if (code.length > 2 && code.startsWith(' ') && code.endsWith(' ')) code.substring(1, code.length - 1) else code))
                        i = close + run
                    }
                }
                c == '[' -> {
                    val end = linkEnd(text, i)
                    if (end < 0) {
                        plain.append(c); i++
                    } else {
                        // The label runs from just after '[' to the first ']'.
                        val label = text.substring(i + 1, text.indexOf(']', i))
                        // An optional "title" after the address is dropped.
                        val target = text.substring(i + label.length + 3, end - 1).trim().substringBefore(' ')
                        add(Inline.Link(label, target.removeSurrounding("<", ">")))
                        i = end
                    }
                }
                c == '*' || c == '_' || c == '~' -> {
                    val run = runLength(text, i)
                    // A tilde opens only as an exact pair, so a single '~' stays literal; '*' and
                    // '_' open with whatever run length they have.
                    val size = if (c == '~') 2 else run
                    val delimiter = text.substring(i, i + run)
                    // An opener must be at most three characters long and must be followed by a
                    // non-space character.
                    val open = run == size && run <= 3 && i + run < text.length && !text[i + run].isWhitespace() &&
                        // An underscore inside a word (snake_case) is not emphasis.
                        !(c == '_' && i > 0 && text[i - 1].isLetterOrDigit())
                    // A closer must have the opener's exact length. "**a*" finds none, so "**" is
                    // kept as plain text.
                    val close = if (open) findClosing(text, i + run, delimiter, requireTight = true) else -1
                    if (close < 0) {
                        plain.append(delimiter); i += run
                    } else {
                        // The run length picks the style. "*x*" gives Italic, "**x**" gives Bold,
                        // "***x***" gives BoldItalic, and "~~x~~" gives Strike.
                        val inner = text.substring(i + run, close)
                        add(
                            when {
                                c == '~' -> Inline.Strike(inner)
                                run == 1 -> Inline.Italic(inner)
                                run == 2 -> Inline.Bold(inner)
                                else -> Inline.BoldItalic(inner)
                            },
                        )
                        i = close + run
                    }
                }
                else -> { plain.append(c); i++ }
            }
        }
        // Trailing plain text is added last, since add only flushes it ahead of a styled run.
        if (plain.isNotEmpty()) out.add(Inline.Text(plain.toString()))
        return out
    }

    /** How many times the character at [start] repeats from there. */
    private fun runLength(text: String, start: Int): Int {
        var end = start
        while (end < text.length && text[end] == text[start]) end++
        return end - start
    }

    /**
     * Start of the first run from [from] that is exactly [delimiter], or -1. With [requireTight]
     * the run must follow a character other than a space or a backslash and, for '_', not be
     * followed by a letter or digit.
     */
    private fun findClosing(text: String, from: Int, delimiter: String, requireTight: Boolean): Int {
        // Runs of the wrong length are skipped as a whole. For "*a**b*" searching for "*" from 1,
        // the search skips the "**" at 2 and returns 5, giving the inner text "a**b".
        var idx = text.indexOf(delimiter, from)
        while (idx >= 0) {
            val run = runLength(text, idx)
            val after = idx + run
            // idx > from rejects a closer right at the start, so the delimited content is never
            // empty.
            val fits = run == delimiter.length && idx > from && (
                !requireTight || !text[idx - 1].isWhitespace() && text[idx - 1] != '\\' &&
                    !(delimiter[0] == '_' && after < text.length && text[after].isLetterOrDigit())
                )
            if (fits) return idx
            idx = text.indexOf(delimiter, after)
        }
        return -1
    }

    /** End (exclusive) of a "[text](url)" link starting at [start], or -1 when it isn't one. */
    private fun linkEnd(text: String, start: Int): Int {
        val closeBracket = text.indexOf(']', start + 1)
        // The '(' must come right after the first ']'. "[a] (b)" is not a link.
        if (closeBracket < 0 || closeBracket + 1 >= text.length || text[closeBracket + 1] != '(') return -1
        val closeParen = text.indexOf(')', closeBracket + 2)
        // Ends at the first ')' after the '(', so the returned end index is one past that
        // parenthesis.
        return if (closeParen < 0) -1 else closeParen + 1
    }
}

/** Reads the Markdown file at [uri] and parses it, or says why it couldn't. */
internal fun loadMarkdown(context: Context, uri: Uri): MdState {
    // The whole file is read into memory as one string before parsing.
    return try {
        // A null stream from the resolver becomes "Cannot open file"; any exception becomes its
        // own message, or the fallback when it has none.
        val text = context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
            ?: return MdState.Error("Cannot open file")
        MdState.Loaded(MarkdownParser.parse(text))
    } catch (e: Exception) {
        MdState.Error(e.message ?: "Couldn't read file")
    }
}
