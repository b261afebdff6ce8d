/*
 * Describes a serializable maker project: its page size in points, page count, page background
 * colour, and the list of elements it holds.
 */
package com.ralmelin.anyreader.ui.maker

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any of
 * these fields.
 */
@Serializable
data class ProjectDto(
    val version: Int = 1,
    val title: String = "Untitled",
    val pageWidthPts: Float = 595f,
    val pageHeightPts: Float = 842f,
    val pageCount: Int = 1,
    val pageBackgroundArgb: Int = 0xFFFFFFFF.toInt(),
    val elements: List<ElementDto> = emptyList(),
)
