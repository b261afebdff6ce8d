package com.ralmelin.anyreader.ui.maker

import android.graphics.Typeface

/**
 * The three font families the maker exposes. Each value resolves to an
 * Android [Typeface] via [typeface].
 */
enum class MakerFontFamily(val label: String) {
    SANS("Sans"),
    SERIF("Serif"),
    MONO("Mono"),
    ;

    fun typeface(bold: Boolean, italic: Boolean): Typeface {
        val base = when (this) {
            SANS -> Typeface.SANS_SERIF
            SERIF -> Typeface.SERIF
            MONO -> Typeface.MONOSPACE
        }
        // The combined case must come first, or bold and italic together would fall into the bold
        // branch and lose italic.
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        // Applies the chosen style to the family's base typeface.
        return Typeface.create(base, style)
    }
}
