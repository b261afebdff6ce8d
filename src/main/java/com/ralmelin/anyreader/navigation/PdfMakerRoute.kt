/*
 * Serializable route in which every field has a default, so PdfMakerRoute() needs no arguments;
 * projectUri stays null unless it is supplied.
 */
package com.ralmelin.anyreader.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfMakerRoute(
    val pageWidthPts:  Float  = 595f,
    val pageHeightPts: Float  = 842f,
    val title:         String = "Untitled",
    val templateId:    String = "BLANK",
    val projectUri:    String? = null,
)
