package com.ralmelin.anyreader.data

/**
 * Classifies a file from its name and MIME type, or from its first bytes
 * (magic numbers). Pure logic: bytes/names in, kind out.
 */
object FileKindResolver {

    /** Conclusive signatures found in the first bytes of a file. */
    enum class Magic { PDF, SQLITE, ZIP, NONE }

    fun magic(header: ByteArray): Magic {
        if (header.isEmpty()) return Magic.NONE
        // ISO-8859-1 maps each byte to exactly one char, so prefix checks compare raw bytes. A
        // header shorter than a signature fails the check and yields NONE.
        val head = String(header, Charsets.ISO_8859_1)
        return when {
            head.startsWith("%PDF-") -> Magic.PDF
            head.startsWith("SQLite format 3") -> Magic.SQLITE
            // Only the two-byte "PK" prefix is tested. DOCX, XLSX, PPTX and ARDOC all land here
            // and need an entry scan to tell them apart.
            header.size >= 2 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() -> Magic.ZIP
            else -> Magic.NONE
        }
    }

    /**
     * Classify a ZIP entry name into an Office kind: OOXML documents carry
     * word/, xl/ or ppt/ entries, AnyReader projects carry a project entry.
     * Other entries such as `[Content_Types].xml` and `_rels/` say nothing
     * about the kind, so they yield null and scanning must walk past them.
     */
    fun officeKindForEntry(entryName: String): FileKind? = when {
        // Exact names are tested before prefixes. In officeKindForEntries the first entry that
        // matches decides the kind.
        entryName == "anyreader.project" || entryName == "project.json" -> FileKind.ARDOC
        entryName.startsWith("word/") -> FileKind.DOCX
        entryName.startsWith("xl/") -> FileKind.XLSX
        entryName.startsWith("ppt/") -> FileKind.PPTX
        else -> null
    }

    /** Scan (a bounded prefix of) the ZIP entry list for the Office kind. */
    fun officeKindForEntries(entryNames: Sequence<String>, limit: Int = 30): FileKind {
        var checked = 0
        for (name in entryNames) {
            // Entries that yield null still count. With limit 30, entries 1 to 30 are checked and
            // the 31st ends the scan with UNKNOWN. With limit 0 the result is always UNKNOWN.
            if (checked++ >= limit) break
            officeKindForEntry(name)?.let { return it }
        }
        return FileKind.UNKNOWN
    }

    fun kindFromNameAndMime(name: String, mime: String?): FileKind {
        // A recognized MIME type, compared case-insensitively, wins over the extension. A null or
        // unlisted type falls through to the name.
        val byMime = when (mime?.lowercase()) {
            "application/pdf" -> FileKind.PDF
            "application/vnd.sqlite3", "application/x-sqlite3" -> FileKind.SQLITE
            "application/json", "text/json" -> FileKind.JSON
            "text/csv", "text/tsv", "text/tab-separated-values" -> FileKind.CSV
            "text/markdown", "text/x-markdown" -> FileKind.MARKDOWN
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> FileKind.DOCX
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> FileKind.XLSX
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> FileKind.PPTX
            else -> null
        }
        if (byMime != null) return byMime

        // A name without a dot gives an empty extension and goes to the base-name checks. So does
        // a dotfile such as ".gitignore", whose whole name follows the dot.
        return when (name.substringAfterLast('.', "").lowercase()) {
            "pdf" -> FileKind.PDF
            "db", "sqlite", "sqlite3", "db3" -> FileKind.SQLITE
            "json", "jsonl", "geojson" -> FileKind.JSON
            "csv", "tsv" -> FileKind.CSV
            "md", "markdown", "mdown" -> FileKind.MARKDOWN
            "log", "trace" -> FileKind.LOG
            // CMakeLists.txt is code although its extension is a text one.
            "txt", "text", "cfg", "conf", "ini", "properties", "env", "rtf", "srt", "sub", "nfo", "lst", "list" ->
                if (name.lowercase() == "cmakelists.txt") FileKind.CODE else FileKind.TEXT
            "docx" -> FileKind.DOCX
            "xlsx" -> FileKind.XLSX
            "pptx" -> FileKind.PPTX
            "ardoc" -> FileKind.ARDOC
            "kt", "kts", "java", "scala", "swift", "rs", "go", "py", "rb", "js", "mjs", "ts",
            "tsx", "jsx", "c", "h", "cpp", "hpp", "cc", "cs", "html", "htm", "xml", "svg",
            "css", "scss", "sql", "sh", "bash", "zsh", "bat", "cmd", "ps1", "psm1",
            "yml", "yaml", "toml", "gradle", "groovy", "lua", "php", "pl", "r", "dart",
            "vue", "xaml", "mk", "cmake", "dockerfile", "makefile", "tf", "asm", "pro",
            -> FileKind.CODE
            else -> {
                val base = name.lowercase()
                when {
                    base in setOf(
                        "makefile", "dockerfile", "gemfile", "rakefile", "cmakelists.txt",
                        ".gitignore", ".gitattributes", ".editorconfig",
                    ) -> FileKind.CODE
                    mime != null && mime.startsWith("text/") -> FileKind.TEXT
                    else -> FileKind.UNKNOWN
                }
            }
        }
    }
}
