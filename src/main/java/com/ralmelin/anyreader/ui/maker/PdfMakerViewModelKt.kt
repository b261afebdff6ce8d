package com.ralmelin.anyreader.ui.maker

/**
 * Largest image dimension in pixels.
 */
private const val MAX_IMAGE_DIM = 2048
