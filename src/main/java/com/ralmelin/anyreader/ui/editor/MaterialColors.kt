package com.ralmelin.anyreader.ui.editor

import androidx.compose.ui.graphics.Color

/** Colors used by the editor. */
internal object MaterialColors {
    /**
     * Packed ARGB; the leading FF makes the selection color fully opaque.
     */
    val selection = Color(0xFF3D5AFE)
}
