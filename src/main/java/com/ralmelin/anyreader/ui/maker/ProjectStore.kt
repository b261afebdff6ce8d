/*
 * Converts a maker project between JSON text and its DTO form. It also maps each editor element to
 * and from one flat ElementDto whose type string decides which fields are filled. On load, fields
 * left out are replaced with fixed fallback sizes and colours, and unknown enum names fall back to
 * a default constant.
 */
package com.ralmelin.anyreader.ui.maker

import kotlinx.serialization.json.Json

/**
 * Converts a [ProjectDto] to/from its JSON text representation.
 */
object ProjectStore {

    /**
     * One shared configuration, so encode and decode always use the same rules.
     */
    private val json = Json {
        // Decoding does not throw when the JSON has keys that ProjectDto does not declare; those
        // keys are dropped.
        ignoreUnknownKeys = true
        // Properties still at their default value are written out anyway, so the encoded text
        // lists every field.
        encodeDefaults = true
    }

    /** Serializes [doc] to a wire-format JSON string. */
    fun encode(doc: ProjectDto): String = json.encodeToString(ProjectDto.serializer(), doc)

    /** Parses a wire-format JSON string back into a [ProjectDto]. */
    fun decode(text: String): ProjectDto = json.decodeFromString(ProjectDto.serializer(), text)

    /** Converts one editor [MakerElement] to its wire form. */
    fun toDto(element: MakerElement): ElementDto = when (element) {
        is TextElement -> ElementDto(
            type = "text", id = element.id, page = element.page, x = element.x, y = element.y,
            text = element.text, sizePt = element.sizePt, colorArgb = element.colorArgb,
            bold = element.bold, italic = element.italic, underline = element.underline,
            align = element.align.name, widthPt = element.widthPt, family = element.family.name,
        )
        is ImageElement -> ElementDto(
            type = "image", id = element.id, page = element.page, x = element.x, y = element.y,
            imageId = element.imageId, w = element.widthPt, h = element.heightPt,
            opacity = element.opacity, cornerRadiusPt = element.cornerRadiusPt,
            borderWidthPt = element.borderWidthPt, borderColorArgb = element.borderColorArgb,
        )
        is ShapeElement -> ElementDto(
            type = "shape", id = element.id, page = element.page, x = element.x, y = element.y,
            w = element.widthPt, h = element.heightPt, shape = element.shape.name,
            fillArgb = element.fillArgb, strokeArgb = element.strokeArgb,
            strokeWidthPt = element.strokeWidthPt, cornerRadiusPt = element.cornerRadiusPt,
        )
        is TableElement -> ElementDto(
            type = "table", id = element.id, page = element.page, x = element.x, y = element.y,
            cells = element.cells.map { row ->
                row.map {
                    // Arguments are passed by position, so their order must match CellDto's
                    // constructor; align is stored as the enum's name.
                    CellDto(
                        it.text, it.rowSpan, it.colSpan, it.covered, it.bold,
                        it.align.name, it.textColorArgb, it.fillArgb,
                    )
                }
            },
            colWidths = element.colWidths, rowHeights = element.rowHeights,
            fontSizePt = element.fontSizePt, gridColorArgb = element.gridColorArgb,
        )
    }

    /**
     * Rebuilds a live [MakerElement] from its wire form, falling back to neutral defaults for
     * unknown enum names. Returns null for an unknown element type or an image element with no
     * image referenced.
     */
    fun toElement(dto: ElementDto): MakerElement? = when (dto.type) {
        "text" -> TextElement(
            id = dto.id, page = dto.page, x = dto.x, y = dto.y,
            text = dto.text ?: "", sizePt = dto.sizePt ?: 16f,
            colorArgb = dto.colorArgb ?: 0xFF212121.toInt(), bold = dto.bold, italic = dto.italic,
            underline = dto.underline, align = dto.align.toAlign(), widthPt = dto.widthPt,
            family = dto.family.toFamily(),
        )
        "image" -> {
            // An image with no imageId makes the whole function return null, so the caller gets no
            // element instead of an image that points at nothing.
            val imageId = dto.imageId ?: return null
            // A missing width or height becomes 100pt.
            ImageElement(
                id = dto.id, page = dto.page, x = dto.x, y = dto.y,
                widthPt = dto.w ?: 100f, heightPt = dto.h ?: 100f, imageId = imageId,
                opacity = dto.opacity, cornerRadiusPt = dto.cornerRadiusPt,
                borderWidthPt = dto.borderWidthPt, borderColorArgb = dto.borderColorArgb,
            )
        }
        "shape" -> ShapeElement(
            id = dto.id, page = dto.page, x = dto.x, y = dto.y,
            widthPt = dto.w ?: 100f, heightPt = dto.h ?: 0f, shape = dto.shape.toShape(),
            fillArgb = dto.fillArgb, strokeArgb = dto.strokeArgb,
            strokeWidthPt = dto.strokeWidthPt, cornerRadiusPt = dto.cornerRadiusPt,
        )
        "table" -> {
            // A table with no stored cells becomes an empty grid rather than failing.
            val cells = (dto.cells ?: emptyList()).map { row ->
                row.map {
                    // Uses the same positional order as the CellDto mapping in toDto; the stored
                    // align name is turned back into an enum through toAlign.
                    Cell(
                        it.text, it.rowSpan, it.colSpan, it.covered, it.bold,
                        it.align.toAlign(), it.textColorArgb, it.fillArgb,
                    )
                }
            }
            // The column count is taken from the first row only. For example, 3 rows of 4 cells
            // give cols = 4, so the fallback widths are four 80pt columns and the fallback heights
            // are three 28pt rows; no rows give 0 and empty lists.
            val cols = cells.firstOrNull()?.size ?: 0
            // Stored colWidths and rowHeights are used as they are, without checking that their
            // sizes match the cell grid.
            TableElement(
                id = dto.id, page = dto.page, x = dto.x, y = dto.y, cells = cells,
                colWidths = dto.colWidths ?: List(cols) { 80f },
                rowHeights = dto.rowHeights ?: List(cells.size) { 28f },
                fontSizePt = dto.fontSizePt ?: 12f,
                gridColorArgb = dto.gridColorArgb ?: 0xFF212121.toInt(),
            )
        }
        else -> null
    }

    /**
     * A null name makes !! throw, and an unknown name makes valueOf throw; runCatching catches
     * both and returns LEFT.
     */
    private fun String?.toAlign(): MakerTextAlign =
        runCatching { MakerTextAlign.valueOf(this!!) }.getOrDefault(MakerTextAlign.LEFT)

    /**
     * Same fallback as toAlign: a null or unknown family name gives SANS.
     */
    private fun String?.toFamily(): MakerFontFamily =
        runCatching { MakerFontFamily.valueOf(this!!) }.getOrDefault(MakerFontFamily.SANS)

    /**
     * Same fallback as toAlign: a null or unknown shape name gives RECT.
     */
    private fun String?.toShape(): MakerShape =
        runCatching { MakerShape.valueOf(this!!) }.getOrDefault(MakerShape.RECT)
}
