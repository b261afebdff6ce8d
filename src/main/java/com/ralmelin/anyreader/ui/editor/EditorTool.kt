package com.ralmelin.anyreader.ui.editor

/** The active editing tool. */
enum class EditorTool { MOVE, WHITEOUT, TEXT, INK, HIGHLIGHT }
