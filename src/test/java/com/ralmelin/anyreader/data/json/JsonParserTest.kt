/*
 * Pins down three behaviours of JsonParser. The first is the tree that parse builds. The second is
 * the exact error message, with line and column, for each kind of bad input. The third is the
 * layout of prettyPrint and the fact that its output parses back to an equal tree.
 */
package com.ralmelin.anyreader.data.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonParserTest {
    @Test fun nestingEscapesAndNumbersAsWritten() {
        // A leading BOM and the surrounding spaces are skipped. Numbers keep their written text,
        // so 1.50, -0 and 2E+3 are not normalised.
        val root = JsonParser.parse("\uFEFF { \"b\": [1.50, -0, 2E+3, true, null], \"a\": {\"s\": \"q\\\"\\\\\\n\\u00e9\\/\"} } ")
        val obj = root as JsonNode.Obj
        // Object keys come back in source order, b before a.
        assertEquals(listOf("b", "a"), obj.entries.keys.toList())
        assertEquals(
            JsonNode.Arr(listOf(JsonNode.Num("1.50"), JsonNode.Num("-0"), JsonNode.Num("2E+3"), JsonNode.Bool(true), JsonNode.Null)),
            obj.entries["b"],
        )
        assertEquals(JsonNode.Obj(mapOf("s" to JsonNode.Str("q\"\\\né/"))), obj.entries["a"])
    }

    @Test fun errorsSayWhere() {
        fun message(text: String) = assertThrows(JsonParseException::class.java) { JsonParser.parse(text) }.message
        assertEquals("Expected ',' or '}' at line 2, column 9", message("{\"a\": 1,\n \"b\": 2 \"c\"}"))
        assertEquals("Unterminated string at line 1, column 2", message("[\"abc"))
        assertEquals("Invalid number at line 1, column 3", message("[-x]"))
        assertEquals("Expected a digit after '.' at line 1, column 3", message("1."))
        assertEquals("Invalid escape '\\x' at line 1, column 3", message("[\"\\x\"]"))
        assertEquals("Unexpected ']' after the JSON value at line 1, column 3", message("[]]"))
        assertEquals("Unexpected end of input at line 1, column 1", message(""))
        // A trailing comma is refused at the closing bracket in column 4.
        assertEquals("Unexpected ']' at line 1, column 4", message("[1,]"))
    }

    @Test fun prettyPrintIndentsAndEscapes() {
        val text = "{\"k\":[1.0,{},[]],\"t\":\"a\\tb\\u0001\"}"
        val pretty = JsonParser.prettyPrint(JsonParser.parse(text))
        assertEquals("{\n  \"k\": [\n    1.0,\n    {},\n    []\n  ],\n  \"t\": \"a\\tb\\u0001\"\n}", pretty)
        assertEquals(JsonParser.parse(text), JsonParser.parse(pretty))
    }
}
