package com.ralmelin.anyreader.data.json

/** Thrown for text that isn't valid JSON; the message says what was wrong and where. */
class JsonParseException(message: String) : Exception(message)

/**
 * A strict JSON (RFC 8259) reader into [JsonNode] trees, and a printer back to indented text.
 */
object JsonParser {

    /** Parses the whole of [text] as one JSON value; a leading byte-order mark is skipped. */
    fun parse(text: String): JsonNode {
        val reader = Reader(text, if (text.startsWith('\uFEFF')) 1 else 0)
        reader.skipWhitespace()
        val node = reader.readValue()
        reader.skipWhitespace()
        if (reader.pos < text.length) throw reader.error("Unexpected '${text[reader.pos]}' after the JSON value")
        return node
    }

    /** Prints [node] with two-space indentation, one member or item per line. */
    fun prettyPrint(node: JsonNode): String = StringBuilder().also { write(it, node, 0) }.toString()

    private fun write(out: StringBuilder, node: JsonNode, depth: Int) {
        when (node) {
            is JsonNode.Obj -> writeContainer(out, '{', '}', node.entries.entries, depth) { (key, value) ->
                writeString(out, key)
                out.append(": ")
                write(out, value, depth + 1)
            }
            is JsonNode.Arr -> writeContainer(out, '[', ']', node.items, depth) { write(out, it, depth + 1) }
            is JsonNode.Str -> writeString(out, node.value)
            is JsonNode.Num -> out.append(node.raw)
            is JsonNode.Bool -> out.append(node.value)
            JsonNode.Null -> out.append("null")
        }
    }

    private fun <T> writeContainer(
        out: StringBuilder, open: Char, close: Char, children: Collection<T>, depth: Int, writeChild: (T) -> Unit,
    ) {
        out.append(open)
        if (children.isEmpty()) { out.append(close); return }
        children.forEachIndexed { index, child ->
            if (index > 0) out.append(',')
            out.append('\n').append("  ".repeat(depth + 1))
            writeChild(child)
        }
        out.append('\n').append("  ".repeat(depth)).append(close)
    }

    private fun writeString(out: StringBuilder, value: String) {
        out.append('"')
        for (c in value) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String, var pos: Int) {

        /** An exception naming the 1-based line and column of [at]. */
        fun error(message: String, at: Int = pos): JsonParseException {
            var line = 1
            var lineStart = 0
            for (i in 0 until minOf(at, text.length)) {
                if (text[i] == '\n') { line++; lineStart = i + 1 }
            }
            return JsonParseException("$message at line $line, column ${at - lineStart + 1}")
        }

        fun skipWhitespace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun readValue(): JsonNode {
            if (pos >= text.length) throw error("Unexpected end of input")
            return when (val c = text[pos]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> JsonNode.Str(readString())
                't' -> literal("true", JsonNode.Bool(true))
                'f' -> literal("false", JsonNode.Bool(false))
                'n' -> literal("null", JsonNode.Null)
                else -> if (c == '-' || c in '0'..'9') readNumber() else throw error("Unexpected '$c'")
            }
        }

        private fun literal(word: String, node: JsonNode): JsonNode {
            if (!text.startsWith(word, pos)) throw error("Unknown literal, expected '$word'")
            pos += word.length
            return node
        }

        private fun readObject(): JsonNode {
            pos++ // '{'
            val entries = LinkedHashMap<String, JsonNode>()
            skipWhitespace()
            if (pos < text.length && text[pos] == '}') { pos++; return JsonNode.Obj(entries) }
            while (true) {
                skipWhitespace()
                if (pos >= text.length || text[pos] != '"') throw error("Expected a member name in quotes")
                val key = readString()
                skipWhitespace()
                expect(':')
                skipWhitespace()
                entries[key] = readValue()
                skipWhitespace()
                if (pos < text.length && text[pos] == ',') { pos++; continue }
                expect('}', "Expected ',' or '}'")
                return JsonNode.Obj(entries)
            }
        }

        private fun readArray(): JsonNode {
            pos++ // '['
            val items = ArrayList<JsonNode>()
            skipWhitespace()
            if (pos < text.length && text[pos] == ']') { pos++; return JsonNode.Arr(items) }
            while (true) {
                skipWhitespace()
                items.add(readValue())
                skipWhitespace()
                if (pos < text.length && text[pos] == ',') { pos++; continue }
                expect(']', "Expected ',' or ']'")
                return JsonNode.Arr(items)
            }
        }

        private fun expect(c: Char, message: String = "Expected '$c'") {
            if (pos >= text.length || text[pos] != c) throw error(message)
            pos++
        }

        private fun readString(): String {
            val start = pos
            pos++ // opening quote
            val sb = StringBuilder()
            while (true) {
                if (pos >= text.length) throw error("Unterminated string", start)
                val c = text[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (pos >= text.length) throw error("Unterminated string", start)
                        when (val e = text[pos++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                val hex = text.substring(pos, minOf(pos + 4, text.length))
                                if (hex.length < 4 || hex.any { it !in "0123456789abcdefABCDEF" }) {
                                    throw error("Invalid \\u escape", pos - 2)
                                }
                                sb.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw error("Invalid escape '\\$e'", pos - 2)
                        }
                    }
                    c < ' ' -> throw error("Unescaped control character in string", pos - 1)
                    else -> sb.append(c)
                }
            }
        }

        /** Checks the number against the JSON grammar and keeps it as written. */
        private fun readNumber(): JsonNode {
            val start = pos
            if (text[pos] == '-') pos++
            when {
                pos < text.length && text[pos] == '0' -> pos++
                pos < text.length && text[pos] in '1'..'9' -> skipDigits()
                else -> throw error("Invalid number")
            }
            if (pos < text.length && text[pos] == '.') {
                pos++
                if (!skipDigits()) throw error("Expected a digit after '.'")
            }
            if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                pos++
                if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
                if (!skipDigits()) throw error("Expected a digit in the exponent")
            }
            return JsonNode.Num(text.substring(start, pos))
        }

        /** Skips a run of digits; false if there was none. */
        private fun skipDigits(): Boolean {
            val start = pos
            while (pos < text.length && text[pos] in '0'..'9') pos++
            return pos > start
        }
    }
}
