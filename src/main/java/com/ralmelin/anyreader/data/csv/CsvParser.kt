package com.ralmelin.anyreader.data.csv

/**
 * Reads CSV text into a table: the first record is the header, the rest are rows. Quoted fields
 * may hold separators, line breaks and doubled quotes. Text whose first line has more tabs than
 * commas (a TSV file) is split on tabs.
 */
object CsvParser {

    data class Table(val header: List<String>, val rows: List<List<String>>)

    fun parse(text: String): Table {
        val firstLine = text.substringBefore('\n')
        val separator = if (firstLine.count { it == '\t' } > firstLine.count { it == ',' }) '\t' else ','
        val records = mutableListOf<List<String>>()
        var fields = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        // Set once the record has any character, so blank lines and a final line break add no row.
        var started = false

        fun endRecord() {
            fields.add(field.toString())
            field.setLength(0)
            records.add(fields)
            fields = mutableListOf()
            started = false
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (inQuotes) {
                if (c != '"') field.append(c)
                // A doubled quote inside quotes is one literal quote.
                else if (i + 1 < text.length && text[i + 1] == '"') { field.append('"'); i++ }
                else inQuotes = false
            } else when (c) {
                '"' -> { inQuotes = true; started = true }
                separator -> { fields.add(field.toString()); field.setLength(0); started = true }
                '\r', '\n' -> {
                    // CRLF counts as one line break.
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    if (started) endRecord()
                }
                else -> { field.append(c); started = true }
            }
            i++
        }
        if (started) endRecord()
        return Table(records.firstOrNull().orEmpty(), records.drop(1))
    }
}
