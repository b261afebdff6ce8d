package com.ralmelin.anyreader.ui.editor

private const val RENDER_SCALE = 2f
