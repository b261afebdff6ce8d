/*
 * Fixed, fully opaque colours, one per file kind, for badge backgrounds. As plain constants they
 * stay the same in light and dark themes.
 */
package com.ralmelin.anyreader.ui.theme

import androidx.compose.ui.graphics.Color

// File-kind colours. Each is dark enough to carry the white badge icon.
val typePdf = Color(0xFFC62828)
val typeDatabase = Color(0xFF00695C)
val typeText = Color(0xFF455A64)
val typeCsv = Color(0xFF2E7D32)
val typeLog = Color(0xFF5D4037)
val typeJson = Color(0xFFB45309)
val typeMarkdown = Color(0xFF37474F)
val typeCode = Color(0xFF6A1B9A)
val typeWord = Color(0xFF1565C0)
val typeExcel = Color(0xFF1B5E20)
val typePowerPoint = Color(0xFFD84315)
val typeArdoc = Color(0xFF283593)
val typeUnknown = Color(0xFF616161)
