/*
 * Checks that CsvParser takes the first record as the header and the rest as rows. It covers
 * quoted fields and tab-separated text.
 */
package com.ralmelin.anyreader.data.csv

import org.junit.Assert.assertEquals
import org.junit.Test

class CsvParserTest {
    @Test fun quotedFieldsKeepSeparatorsQuotesAndLineBreaks() {
        // Doubled quotes inside a quoted field become one quote, and a CRLF inside quotes stays in
        // the field. The blank line between records is dropped, while ",," yields three empty
        // fields.
        val table = CsvParser.parse("a,b,c\r\n\"x,1\",\"say \"\"yes\"\"\",\"l1\r\nl2\"\r\n\r\n,,\r\n")
        assertEquals(listOf("a", "b", "c"), table.header)
        assertEquals(listOf(listOf("x,1", "say \"yes\"", "l1\r\nl2"), listOf("", "", "")), table.rows)
    }

    @Test fun tsvSplitsOnTabs() {
        // The comma stays inside the note field, so this text is split on tabs.
        val table = CsvParser.parse("city\tnote\nParis\thas, commas\n")
        assertEquals(listOf("city", "note"), table.header)
        assertEquals(listOf(listOf("Paris", "has, commas")), table.rows)
    }
}
