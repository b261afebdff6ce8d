/*
 * Colours source text line by line for display. The file name picks one of a fixed set of language
 * tables. highlight then scans each line from left to right and emits one styled span per token
 * until the line is used up. Token rules are tried in a fixed order: block comment, line comment,
 * string, number, word, then a single other character. The only state carried from one line to the
 * next is the end marker of an unclosed block comment. Lines must therefore be passed together in
 * one call, in document order, for comments that span lines to be coloured.
 */
package com.ralmelin.anyreader.ui.viewer.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * Light-weight syntax colouring for source files. The language family is taken from the file
 * name; each line is scanned once into comments, strings, numbers, keywords, types (capitalised
 * words) and keys (a word followed by ':' or '=' in config and markup languages). Block comments
 * carry over from one line to the next.
 */
object CodeHighlighter {

    /** One colour per token kind; [base] is everything else. */
    data class Colors(
        val base: Color,
        val keyword: Color,
        val string: Color,
        val number: Color,
        val type: Color,
        val comment: Color,
        val key: Color,
    )

    /**
     * Describes one language family. The token rules in highlight read only these fields.
     */
    private class Language(
        val keywords: Set<String>,
        val lineComments: List<String>,
        val blockComment: Pair<String, String>? = null,
        val quotes: String = "\"'",
        /** Whether a word followed by ':' or '=' is coloured as a key. */
        val keys: Boolean = false,
        val ignoreCase: Boolean = false,
    )

    /**
     * The default family: one keyword set shared by many brace-style languages, with backticks
     * counted as string quotes as well.
     */
    private val C_LIKE = Language(
        keywords = words(
            "abstract as async await break case catch class const continue default defer do else enum " +
                "export extends false final finally fn for fun func function go if impl implements import in " +
                "interface internal is let match mod mut namespace new nil null object override package private " +
                "protected public return self static struct super switch this throw throws trait true try " +
                "typealias typeof val var void when where while yield int long short char float double " +
                "boolean bool byte unsigned signed sizeof typedef include define",
        ),
        lineComments = listOf("//"),
        blockComment = "/*" to "*/",
        quotes = "\"'`",
    )

    private val HASH = Language(
        keywords = words(
            "and as assert break case class def del do done elif else end esac except export false fi " +
                "finally for from function if import in is lambda local module nil none not or pass raise " +
                "require rescue return self then true try unless until while with yield True False None",
        ),
        lineComments = listOf("#"),
    )

    /**
     * Keys are on, so a word before ':' or '=' (such as a YAML key) gets the key colour.
     */
    private val CONFIG = Language(words("true false null yes no on off"), listOf("#"), keys = true)

    private val SQL = Language(
        keywords = words(
            "select from where insert into values update set delete create table drop alter index view " +
                "join left right inner outer on and or not null is in as order by group having limit offset " +
                "distinct union all primary key foreign references default integer text real blob varchar int " +
                "begin commit rollback exists case when then else end like between",
        ),
        lineComments = listOf("--"),
        blockComment = "/*" to "*/",
        ignoreCase = true,
    )

    private val LUA = Language(
        keywords = words(
            "and break do else elseif end false for function goto if in local nil not or repeat return " +
                "then true until while",
        ),
        lineComments = listOf("--"),
    )

    /**
     * No keywords and no line comments; keys are on, so attribute names before '=' are coloured.
     */
    private val MARKUP = Language(emptySet(), emptyList(), blockComment = "<!--" to "-->", keys = true)

    private val CSS = Language(words("important"), listOf("//"), blockComment = "/*" to "*/", keys = true)

    /**
     * "rem " includes the space so a word like "remove" is not taken as a comment. startsWith is
     * case-sensitive, which is why the lower-case and upper-case forms are both listed.
     */
    private val BATCH = Language(
        words("echo set if else goto call exit for in do not exist rem"),
        lineComments = listOf("::", "rem ", "REM "),
        quotes = "\"",
        ignoreCase = true,
    )

    private val POWERSHELL = Language(
        words("begin break catch continue do else elseif end exit filter finally for foreach function if in param process return switch throw trap try until while"),
        lineComments = listOf("#"),
        blockComment = "<#" to "#>",
        ignoreCase = true,
    )

    /**
     * Only ';' comments and strings are recognised; no word is a keyword.
     */
    private val ASM = Language(emptySet(), listOf(";"))

    /**
     * Splits on single spaces and drops empty pieces, so doubled spaces in the lists do no harm.
     */
    private fun words(list: String): Set<String> = list.split(' ').filter { it.isNotEmpty() }.toSet()

    private fun languageFor(displayName: String): Language {
        val name = displayName.lowercase()
        // The extension is taken after the last dot, or is empty when there is no dot. "Makefile"
        // therefore maps to HASH, ".gitignore" gives "gitignore", and "CMakeLists.txt" reaches the
        // whole-name check.
        return when (name.substringAfterLast('.', "")) {
            "py", "rb", "sh", "bash", "zsh", "pl", "r", "mk", "cmake", "dockerfile", "makefile", "pro" -> HASH
            "yml", "yaml", "toml", "tf" -> CONFIG
            "sql" -> SQL
            "lua" -> LUA
            "html", "htm", "xml", "svg", "xaml", "vue" -> MARKUP
            "css", "scss" -> CSS
            "bat", "cmd" -> BATCH
            "ps1", "psm1" -> POWERSHELL
            "asm" -> ASM
            // Files known by their whole name (Makefile, .gitignore, ...) use '#' comments.
            "", "gitignore", "gitattributes", "editorconfig" -> HASH
            else -> if (name in setOf("gemfile", "rakefile", "cmakelists.txt")) HASH else C_LIKE
        }
    }

    /** Returns one coloured line per entry of [lines], in the same order. */
    fun highlight(lines: List<String>, displayName: String, colors: Colors): List<AnnotatedString> {
        // The language is chosen once per call and applies to every line.
        val lang = languageFor(displayName)
        // The end marker of a block comment still open at the end of the previous line.
        var openBlockEnd: String? = null
        // map visits lines in order, so a block comment opened on one line is still open when the
        // next line is scanned.
        return lines.map { line ->
            buildAnnotatedString {
                var i = 0
                // Appends the text from i up to end in one colour and moves i to end. Every caller
                // passes an end greater than i, so the loop always moves forward.
                fun emit(end: Int, color: Color) {
                    withStyle(SpanStyle(color = color)) { append(line, i, end) }
                    i = end
                }
                while (i < line.length) {
                    val blockEnd = openBlockEnd
                    // Inside an open block comment, everything up to and including the end marker
                    // is comment-coloured. With no end marker, the rest of the line is, and the
                    // comment stays open for the next line.
                    if (blockEnd != null) {
                        val close = line.indexOf(blockEnd, i)
                        if (close < 0) { emit(line.length, colors.comment); break }
                        emit(close + blockEnd.length, colors.comment)
                        openBlockEnd = null
                        continue
                    }
                    val c = line[i]
                    val block = lang.blockComment
                    when {
                        block != null && line.startsWith(block.first, i) -> {
                            openBlockEnd = block.second
                            emit(i + block.first.length, colors.comment)
                        }
                        // A line comment colours the rest of the line.
                        lang.lineComments.any { line.startsWith(it, i) } -> emit(line.length, colors.comment)
                        // A string runs from the quote to its matching closer, or to the end of
                        // the line if there is none.
                        c in lang.quotes -> emit(stringEnd(line, i), colors.string)
                        c.isDigit() -> {
                            var end = i + 1
                            // A number swallows letters, digits, '.' and '_', so "0x1F", "1.5e3"
                            // and "1_000" each form one token.
                            while (end < line.length && (line[end].isLetterOrDigit() || line[end] == '.' || line[end] == '_')) end++
                            emit(end, colors.number)
                        }
                        c.isLetter() || c == '_' || c == '$' -> {
                            var end = i + 1
                            // '-' joins a word only in key languages, so "max-width" in CSS is one
                            // word. && binds tighter than ||, so the key check applies to '-'
                            // alone.
                            while (end < line.length && (line[end].isLetterOrDigit() || line[end] == '_' || line[end] == '-' && lang.keys)) end++
                            val word = line.substring(i, end)
                            // The first non-space character after the word, or null at the end of
                            // the line.
                            val next = line.drop(end).trimStart().firstOrNull()
                            // Keyword beats key, which beats a capitalised word. In YAML, "true:"
                            // is coloured as a keyword, and with ignoreCase "SELECT" matches
                            // "select".
                            val color = when {
                                (if (lang.ignoreCase) word.lowercase() else word) in lang.keywords -> colors.keyword
                                lang.keys && (next == ':' || next == '=') -> colors.key
                                c.isUpperCase() -> colors.type
                                else -> colors.base
                            }
                            emit(end, color)
                        }
                        else -> emit(i + 1, colors.base)
                    }
                }
            }
        }
    }

    /** Index just past the string starting with the quote at [start], or the line end if unclosed. */
    private fun stringEnd(line: String, start: Int): Int {
        // A backslash skips the next character, so in 'it\'s' the escaped quote does not end the
        // string. A trailing backslash simply runs to the end of the line.
        val quote = line[start]
        var i = start + 1
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i += 2
                quote -> return i + 1
                else -> i++
            }
        }
        return line.length
    }
}
