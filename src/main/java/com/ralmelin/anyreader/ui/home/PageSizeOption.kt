/*
 * A named page size with width and height in PDF points.
 */
package com.ralmelin.anyreader.ui.home

data class PageSizeOption(val label: String, val widthPt: Float, val heightPt: Float)
