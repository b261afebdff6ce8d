/*
 * Horizontal text alignment options: left, centered or right.
 */
package com.ralmelin.anyreader.ui.maker

enum class MakerTextAlign { LEFT, CENTER, RIGHT }
